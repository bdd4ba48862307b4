/*
 * Shared helpers: number rounding, contract-type classification from a scrip code, clock
 * formatting into AppState, debug logging, an alphanumeric check and the relogin flow. relogin
 * sends AppState credentials to ReloginServlet through an HttpCallTask whose handler,
 * ReloginListener, passes error tokens straight to the caller's ResultCallback. Any other response
 * goes to LoginTask, which parses it off the main thread, updates AppState and reports a status
 * string back through the same callback.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utilities {
	/**
	 * Created with each Utilities instance, so an instance, which relogin needs, must be made on a
	 * thread with a Looper.
	 */
	Handler handler = new Handler();

	public static double roundTo(double value, int precision) {

		if (precision < 0) throw new IllegalArgumentException();

		// Example: roundTo(1.256, 2) scales by 100 to 125.6, rounds to 126 and divides back to
		// 1.26.
		long factor = (long) Math.pow(10, precision);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;

	}

	public static String classifyContract(String scripCode) {

		String contractType = "REG";
		scripCode = scripCode.toUpperCase();

		String[] indexList = {"KSE100", "KSE30", "KMI30", "ALLSHR"};
		String[] monthList = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

		// No dash, or a dash at index 0 or 1, yields REG. KSE30-JAN has an index name before the
		// dash and a month after it, giving SIF; XYZ-FEB gives FUT, ABC-PRO gives IPO, and any
		// other suffix stays REG.
		if (scripCode.indexOf("-") > 1) {

			String[] scripTokens = scripCode.split("\\-", -1);

			if (scripTokens[1].equalsIgnoreCase("PRO")) contractType = "IPO";
			else
				for (int i = 0; i < monthList.length; i++) {
					String month = monthList[i];

					// Uses contains, not equals, so a suffix such as JAN25 also counts as a month.
					if (scripTokens[1].contains(month)) {

						contractType = "REG";
						for (int j = 0; j < indexList.length; j++) {

							String index = indexList[j];
							if (index.equals(scripTokens[0])) {
								contractType = "SIF";
								break;
							}

						}
						if (!contractType.equals("SIF")) contractType = "FUT";

						break;
					}
				}

		} else {
			contractType = "REG";
		}

		return contractType;
	}

	public static void updateClock() {
		Calendar calendar = Calendar.getInstance();

		int hrs = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		AppState.sessionDate = Calendar.getInstance().getTime();
		String minStr = "" + min;
		String secStr = "" + sec;
		String hrsStr = "" + hrs;
		// Pads each part to two digits, so 9:05:03 becomes 09:05:03.
		if (minStr.length() == 1) minStr = "0" + minStr;
		if (secStr.length() == 1) secStr = "0" + secStr;
		if (hrsStr.length() == 1) hrsStr = "0" + hrsStr;

		AppState.loginTime = "" + hrsStr + ":" + minStr + ":" + secStr;

	}

	public static void logException(Exception e) {
		e.printStackTrace();

	}

	public static void log(Object log) {
		// Writes only when debugging is enabled, both to logcat with an empty tag and to standard
		// error.
		if (AppConfig.debugEnabled) {
			Log.e("", log.toString());
			System.err.println(log);
		}
	}


	public static boolean isAlphanumeric(String strIn) {
		// Needs at least one letter or underscore and one digit, in alternating runs: ab12, 12ab
		// and a1b2c match, while abc and 123 don't.
		String pattern = "^([a-zA-Z_]{1,}\\d{1,})+[a-zA-Z_]*|(\\d{1,}[a-zA-Z_]{1,})+\\d*$";
		if (Pattern.compile(pattern).matcher(strIn).matches()) return true;
		return false;
	}

	public void relogin(Context context, LogoutListener listener, ResultCallback callback) {

		ReloginListener rl = new ReloginListener(context, listener, callback);

		HttpCallTask task = new HttpCallTask(context, rl);

		try {

			String userCode = URLEncoder.encode(AppState.clientCode, "UTF-8");
			String password = URLEncoder.encode(AppState.loginPassword, "UTF-8");
			String OSType = URLEncoder.encode(AppState.osVersion, "UTF-8");
			String url = "";

			// Only the client code, password and OS version are encoded; OSType is fixed to
			// android, and the encoded version goes in deviceuseragent.
			url = AppConfig.baseUrl + "ReloginServlet?FromActivity=UtilitiesClassReloginServlet&userid=" + userCode + "&password=" + password+ "&OSType=android&deviceuseragent=" + OSType+ "&isReLogin=true";

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});

		} catch (Exception e) {
			// A failure before execute is only logged, so the callback is not invoked in that
			// case.
			Utilities.log(e);
		}

	}

	private class LoginTask extends AsyncTask {

		Context context;
		LogoutListener listener;
		ResultCallback callback;

		public LoginTask(Context context, LogoutListener listener, ResultCallback callback) {
			this.context = context;
			this.listener = listener;
			this.callback = callback;
		}

		/**
		 * Returns an empty string if the JSON fails to parse or lacks userID, userCode or
		 * identifier, and "result is empty" for {}. It returns "success" when FeedSessionID is
		 * non-empty, and otherwise "already logged in".
		 */
		protected String parseLoginResponse(String... args) {

			Thread.currentThread().setName("Login Validation");
			String jsonData = args[0];
			Utilities.log("Login Validation = " + jsonData);
			JSONObject jResult;
			String resultString = "";
			try {
				jsonData = args[0];
				jResult = new JSONObject(jsonData);
				Utilities.log(jResult);
				if (jResult.length() == 0) {
					resultString = "result is empty";
				} else {
					AppState.clientCode = jResult.getString("userID");
					AppState.sessionToken = jResult.getString("userCode");
					AppState.loginStatus = Integer.parseInt(jResult.getString("identifier"));
					try {
						// The value is only checked as a number; a bad value is logged and doesn't
						// stop the login.
						Long.parseLong(jResult.getString("maxOrder"));
					} catch (Exception e) {
						Utilities.logException(e);

					}

					resultString = "already logged in";
					try {
						String feedSessionId = jResult.getString("FeedSessionID");

						// Only a non-empty feed session replaces AppState.sessionId and marks the
						// app online.
						if (!feedSessionId.equals("")) {
							AppState.sessionId = feedSessionId;
							AppState.isOffline = false;
							resultString = "success";
						}

						AppState.checkPriceLimit = jResult.getString("checkPriceLimit");
						String account = jResult.getString("account");

						String versionDetails = jResult.getString("versionDetails");

						String positionTitles = jResult.getString("positionTitles");

						AppState.customErrorMessage = jResult.getString("customErrorMessage");

						String serverVersion = jResult.getString("serverVersion");

						// A non-zero identifier sends the user to LoginActivity unless they have
						// already logged out. If context isn't an Activity, the cast throws after
						// that activity has started, and the inner catch logs it.
						if (AppState.loginStatus != 0) {
							if (!AppState.isLoggedOut) {

								Intent intent = new Intent(context, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								((Activity) context).finish();
							}
						}
					} catch (Exception e) {
						Utilities.logException(e);
					}
				}

			} catch (Exception e) {
				Utilities.logException(e);

			}

			return resultString;

		}

		protected void notifyResult(String resultString) {
			// onPostExecute runs on the main thread, so the callback is invoked there.
			super.onPostExecute(resultString);

			callback.onResult(resultString);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return parseLoginResponse((String[]) params);

		}

		@Override
		protected void onPostExecute(Object resultString) {
			notifyResult((String) resultString);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

	}

	private class ReloginListener implements PingResultHandler {

		Context context;
		LogoutListener listener;
		ResultCallback callback;

		public ReloginListener(Context context, LogoutListener listener, ResultCallback callback) {
			this.context = context;
			this.listener = listener;
			this.callback = callback;
		}

		@Override
		public String onPingResult(String result) {
			// Cleared on every result, error or not, before dispatching.
			AppState.reloginPending = false;

			if (result.equalsIgnoreCase("NoInterNet")) {
				callback.onResult(result);
			} else if (result.equalsIgnoreCase("ClientProtocolException")) {
				callback.onResult(result);
			} else if (result.equalsIgnoreCase("IOException")) {
				callback.onResult(result);

			} else if (result.equalsIgnoreCase("Exception")) {
				callback.onResult(result);
			} else if (result.equalsIgnoreCase("ENDUP")) {
				// ENDUP also marks the app offline before the caller is told.
				AppState.isOffline = true;
				callback.onResult(result);
			} else if (result.equalsIgnoreCase("logout")) {
				callback.onResult(result);
			} else {
				// Anything that isn't a known error token is treated as login JSON and parsed by a
				// new LoginTask; its outcome, not this string, reaches the callback.
				new LoginTask(context, listener, callback).execute(new String[]{result});
			}

			return result;
		}

	}
}
