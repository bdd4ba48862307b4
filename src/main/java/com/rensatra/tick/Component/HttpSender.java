package com.rensatra.tick.Component;

import com.rensatra.tick.Util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;

/**
 * Sends POST requests through a shared HttpClient, one request at a time.
 */
public class HttpSender {
	private static HttpClient client;
	/**
	 * Set while a request runs; sendRequest is synchronized, so later callers wait on its lock.
	 */
	private static boolean busy = false;
	
	public static synchronized String sendRequest(String url) throws InterruptedException {
		// allow only 1 request at a time
		while (busy) {
			Thread.sleep(10);
		}
		return execute(url);
	}
	
	/**
	 * A POST to the URL's address with the URL's query as its form body, so that no parameter
	 * (a password or session id) stands in the URL.
	 */
	static HttpPost post(String url) throws UnsupportedEncodingException {
		int query = url.indexOf('?');
		HttpPost post = new HttpPost(query < 0 ? url : url.substring(0, query));
		if (query >= 0) {
			StringEntity form = new StringEntity(url.substring(query + 1));
			form.setContentType("application/x-www-form-urlencoded");
			post.setEntity(form);
		}
		return post;
	}

	private static HttpClient getClient() {
		if (client==null) {
			// Built lazily once and reused for every request, with 10 s connect, read and pool
			// timeouts.
			client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000); 
			ConnManagerParams.setTimeout(httpParameters, 10000);
		}
		return client;
	}

    /**
     * Posts to the given URL and returns the response body, or the
     * exception text if the request fails.
     *
     * @param url
     * @return
     */
    private static String execute(String url) {
        String _response;
        try {
            busy = true;
            HttpClient client = getClient();
            Utilities.log("Sending this URL to the server" + url);
            
            HttpPost p = post(url);
            HttpResponse response = client.execute(p);
            HttpEntity responseEntity = response.getEntity();
            String result = EntityUtils.toString(responseEntity);
            // Aborting after the body is read releases the connection for the next request.
            p.abort();
            
            _response = result; 
            Utilities.log("Http Call = " + _response);
            busy = false;
        } catch (Exception e) {
            // Callers cannot tell a failure from a body except by this text.
            _response = e.toString();
            busy = false;
        }
        return _response;
    }
}
