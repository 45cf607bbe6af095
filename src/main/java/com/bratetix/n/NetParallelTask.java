/*
 * Base AsyncTask for network calls that lets subclasses run concurrently and supplies a
 * preconfigured Apache HTTP client; subclasses override doInBackground and start with the
 * no-argument execute().
 */
package com.bratetix.n;

import android.os.AsyncTask;
import android.os.Build;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class NetParallelTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Shared by every instance, so at most ten tasks run at once and later ones wait in the pool's
	 * queue.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(10);

	public void execute() {
		// From API 11 the plain execute() runs tasks one after another, so the shared pool is used
		// there; older versions already run them in parallel.
		if (Build.VERSION.SDK_INT > 10)
			super.executeOnExecutor(POOL);
		else
			super.execute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	public static DefaultHttpClient GetDefaultHttpClient() {
		HttpParams httpParameters = new BasicHttpParams(); // Set the timeout in  milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				NetConst.CONNECTION_TIMEOUT); // Set the default socket timeout
												// (SO_TIMEOUT)
												// in milliseconds which is the
												// timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, NetConst.SO_TIMEOUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Redirects are never followed: a 3xx response is returned as is, so callers read its body
		// rather than the target's.
		httpClient.setRedirectHandler(new RedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse httpResponse,
					HttpContext httpContext) {
				return false;
			}

			@Override
			public URI getLocationURI(HttpResponse httpResponse,
					HttpContext httpContext) throws ProtocolException {
				return null;
			}
		});

		return httpClient;
	}
}
