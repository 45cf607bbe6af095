/*
 * Runs one HTTP GET against the server base address off the main thread and hands the body to a
 * TaskCallBack. doInBackground builds the URL and stores the body, or null, in resultStr.
 * onPostExecute runs on the main thread, reads that field, fills msg on failure and calls onPost.
 */
package com.bratetix.n;

import android.content.Context;
import android.os.Bundle;

import com.bratetix.u.Logg;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class GeneralGetTask extends NetParallelTask {
	private Context context;
	private Bundle bundle;
	private String msg = null;
	private String resultStr;
	private TaskCallBack callBack;
	private String url;
	private String urlStr;

	public GeneralGetTask(Context context, Bundle bundle, String url, TaskCallBack callBack) {
		this.context = context;
		this.bundle = bundle;
		this.url = url;
		this.callBack = callBack;
	}

	protected void onPreExecute() {
		if (callBack != null)
			callBack.onPre();
	}

	protected Void doInBackground(Void... params) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(NetConst.ServerIP);
			sb.append(url);

			// Example: url "Login" with a bundle holding k="a b" gives ServerIP + "Login?k=a+b"; a
			// null bundle adds no query.
			if (bundle != null) {
				sb.append(NetUtils.encodeUrl(bundle));
			}

			urlStr = sb.toString();
			Logg.i("URL", "=" + urlStr);

			HttpGet get = new HttpGet(urlStr);
			get.addHeader("Content-Type", "application/json; charset=UTF-8");

			HttpClient httpClient = GetDefaultHttpClient();

			HttpResponse response = httpClient.execute(get);

			// The body is read whatever the status code, so error pages reach onPost too; any
			// exception, timeouts included, leaves resultStr null.
			resultStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			resultStr = null;
			Logg.i("resultStr", "=" + e.getMessage());
		}

		Logg.i("resultStr", "=" + resultStr);
		return null;
	}

	@Override
	protected void onCancelled() {
		if (callBack != null)
			callBack.onCancel();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		// msg is set only on failure, so onPost gets either a body with a null msg or a null body
		// with the retry prompt.
		if (resultStr == null) {
			if (context != null)
				if (NetWorkTool.detect(context)) {
					msg = "请检查您的网络或稍候重试";
				} else {
					msg = "请检查您的网络或稍候重试";
				}
			else {
				msg = "请检查您的网络或稍候重试";
			}
		}

		if (callBack != null)
			callBack.onPost(resultStr, msg);
	}
}
