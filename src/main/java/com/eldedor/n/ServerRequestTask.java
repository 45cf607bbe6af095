/*
 * Performs one GET request to the service API in the background and hands the response body to a
 * ResponseListener on the UI thread. runInBackground builds the URL from a fixed base, the path
 * and the Bundle encoded by NetUtils2.buildQueryString, then stores the body in the response
 * field. onPostExecute reads that field, so the null left on any failure reaches the listener as
 * the failure signal. Cancellation is reported through the listener's onCancelled instead of
 * onResult.
 */
package com.eldedor.n;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class ServerRequestTask extends HttpAsyncTask {

	private String path;

	private ResponseListener listener;

	private String url;

	private Bundle params;

	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask orders the two, so no
	 * locking is used.
	 */
	private String response;

	private Context context;

	/**
	 * Set to a fixed message when no response came back.
	 */
	private String errorMessage = null;

	public ServerRequestTask(Context context, Bundle params, String path, ResponseListener listener) {
		super();
		this.context = context;
		this.params = params;
		this.path = path;
		this.listener = listener;
	}

	@Override
	protected final Void runInBackground() {

		try {
			StringBuilder builder = new StringBuilder();
			builder.append("http://app.example/ServiceApi/").append(path);
			// Null params means no query string; for example, path "x" with {a=1} appends "x?a=1"
			// to the base.
			if (params != null) {
				builder.append(NetUtils2.buildQueryString(params));
			}
			url = builder.toString();
			HttpGet get = new HttpGet(url);
			get.addHeader("Content-Type", "application/json; charset=UTF-8");
			// This local shadows the Bundle field, which has already been used above.
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, HttpConfig.CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HttpConfig.SO_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(params);
			((DefaultHttpClient) httpClient).setRedirectHandler(new RedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context)
						throws ProtocolException {
					return null;
				}
			});
			HttpResponse res = httpClient.execute(get);
			response = EntityUtils.toString(res.getEntity(), "UTF-8");
			// Shuts down the connection manager once the body has been read, since this client
			// serves only this one request.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Every exception, from URL encoding through network errors to reading the body, ends
			// as a null response.
			response = null;
		}

		return null;
	}

	@Override
	protected final void onPreExecute() {


	}

	@Override
	protected final void onPostExecute(Object result) {

		// A null response marks failure, and the listener still gets onResult, with null.
		if (response == null) {

			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo net = cm.getActiveNetworkInfo();
					if (net != null && !net.isAvailable()) {

					}
				}
			}

			errorMessage = "\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u6216\u7a0d\u5019\u91cd\u8bd5";
		}
		if (listener != null) listener.onResult(response);
	}

	@Override
	protected final void onCancelled() {

		// When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the
		// listener gets onCancelled and no onResult.
		if (listener != null) listener.onCancelled();
		super.onCancelled();
	}

	@SuppressWarnings("unused")
	private void deliverResult() {

		if (response == null) {

			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				boolean internetAvailable = false;
				if (cm != null) {
					NetworkInfo net = cm.getActiveNetworkInfo();
					if (net != null && net.isAvailable()) {
						internetAvailable = true;
					}
				}
				if (!internetAvailable) {
					errorMessage = "\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u6216\u7a0d\u5019\u91cd\u8bd5";
				} else 

				{
					errorMessage = "\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u6216\u7a0d\u5019\u91cd\u8bd5";
				}
			} else {
				errorMessage = "\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u6216\u7a0d\u5019\u91cd\u8bd5";
			}
		}
		if (listener != null) listener.onResult(response);
	}
}
