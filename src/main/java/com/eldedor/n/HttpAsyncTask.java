/*
 * Base for background HTTP tasks: doInBackground hands off to runInBackground, which subclasses
 * override, and executeTask starts the task. createHttpClient builds a client with the shared
 * timeouts from HttpConfig and with redirects turned off.
 */
package com.eldedor.n;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class HttpAsyncTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... args) {
		return runInBackground();
	}
	protected Void runInBackground() {
		return null;
	}

	
	@SuppressLint("NewApi")
	public final void executeTask() {  
		// Above API level 10 the task goes to the shared thread pool, so several tasks can run at
		// once; otherwise plain execute is used.
		if (Build.VERSION.SDK_INT > 10) {  
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});  
		} else {  
			execute(new Void[] {});  
		}  
	}
	
	public static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, HttpConfig.CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HttpConfig.SO_TIMEOUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// Refusing every redirect means a 3xx response is handed back to the caller as it is,
		// instead of being followed.
		httpClient.setRedirectHandler(new RedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return null;
			}
		});
		return httpClient;
	}

}
