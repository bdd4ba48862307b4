/*
 * Keep-alive ping. Each run builds a fresh SessionManager and HttpCallTask. When no activity is
 * resumed or in the foreground, it re-posts a new instance of itself on the shared Handler after
 * AppConfig.pingDelay. Otherwise it sends one pingPong request with AppState's client code,
 * session token and session id. The task reports to the SessionManager, which gets the same
 * context, logout listener and handler.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.rensatra.tick.Component.HttpCallTask;

import java.net.URLEncoder;
import java.util.Calendar;

public class PingPongRunnable implements Runnable {

	private Context context;
	private LogoutListener listener;
	private Handler handler;

	public PingPongRunnable(Context context, LogoutListener listener, Handler handler) {
		this.context = context;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Ping Pong Runnable");
		SessionManager sessionManager = new SessionManager(this.context, listener, handler);
		// A new task is made per run, since an AsyncTask instance can be executed only once.
		HttpCallTask task = new HttpCallTask(context.getApplicationContext(), sessionManager);
		String url;
		try {
			if (!ActivityCounter.hasResumedActivity() && !ActivityCounter.isAppInForeground()) {
				// app is in the background: check again later instead of pinging now
				handler.postDelayed(new PingPongRunnable(context,listener,handler), AppConfig.pingDelay);
			} else {
				// The timestamp is Date.toString text, which holds spaces and colons, so it is
				// URL-encoded before it goes into the query.
				String currentTime = Calendar.getInstance().getTime().toString();
				String timeStamp = URLEncoder.encode(currentTime, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = URLEncoder.encode("PingPongRunnable", "UTF-8");
				url = AppConfig.baseUrl + "pingPong?FromActivity=" + fromActivity + "&abc=" + timeStamp
						+ "&frompage=order&userid=" + AppState.clientCode + "&usercode=" + AppState.sessionToken
						+ "&SESSION_ID=" + sessionId + "";

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
			}
		} catch (Exception e) {
			// A failure here is only printed, and this run then schedules nothing further.
			Utilities.logException(e);
		}

	}

}
