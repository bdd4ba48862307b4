/*
 * Performs one HTTP POST off the UI thread and returns a single string: either the response body
 * or a fixed marker naming why no body came. doInBackground checks connectivity first. postUrl
 * then sends the request built by HttpSender.post through its own client with timeouts.
 * onPostExecute passes the string to the PingResultHandler on the UI thread.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCallTask extends AsyncTask<String, Void, String> {

	PingResultHandler callback;
	Context context;

	public HttpCallTask(Context _context, PingResultHandler _callback) {

		this.context = _context;
		this.callback = _callback;
	}

	/**
	 * Blocks until the whole body is read; the finally aborts the request to release its
	 * connection whether execute returned or threw.
	 */
	private String postUrl(String URL) throws IOException, URISyntaxException {

		HttpPost httpPost = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			httpPost = HttpSender.post(URL);
			// BasicResponseHandler throws for a status of 300 or above, so a 404, for example,
			// surfaces as "ClientProtocolException" below.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			return client.execute(httpPost, responseHandler);
		} finally {
			if (httpPost != null && !httpPost.isAborted()) {
				httpPost.abort();
			}
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		Utilities.log("Http Call = " + urls[0]);
		String _response;
		try {
			if (isNetworkAvailable()) {
				_response = postUrl(urls[0]);
				if (_response.equalsIgnoreCase("ENDUP")) {
					// empty
				} else if (_response.equalsIgnoreCase("logout")) {
					// empty
				}
			} else
				_response = "NoInterNet";
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this catch must stay before the
			// IOException one to keep its own marker.
			_response = "ClientProtocolException";
			Utilities.logException(e);
		} catch (IOException e) {
			_response = "IOException";
			Utilities.logException(e);
		} catch (Exception e) {
			// Reached for failures outside IOException, such as a URISyntaxException or a runtime
			// error.
			_response = "Exception";
			Utilities.logException(e);
		}

		Utilities.log("Http Call response = " + _response);
		return _response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callback.onPingResult(result);
	}

	public boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True whenever any active network is reported, without checking its connected state.
		return activeNetworkInfo != null;
	}
}
