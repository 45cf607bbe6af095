/*
 * Handles one HTTP request for a TaskCallBack through NetParallelTask's hooks. onPreExecute calls
 * onPre. doInBackground builds the request through the overridable request method, executes it
 * with GetDefaultHttpClient and parses the UTF-8 body into type. onPostExecute hands the object
 * and a message to onPost, while cancellation calls onCancel.
 */
package com.welvator.net;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.bratetix.n.NetParallelTask;
import com.bratetix.n.NetUtils;
import com.bratetix.u.Logg;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/** GET请求：url+path+参数，返回的JSON解析为type */
public class GeneralGetTask extends NetParallelTask {
	protected Context context;
	protected Bundle bundle;
	protected String url;
	protected Class<?> type;
	protected TaskCallBack callBack;
	private String path;
	private Object result;
	private String msg;

	public GeneralGetTask(Object owner, Object parent, Context context, Bundle bundle, String url, String path,
			Class<?> type, TaskCallBack callBack) {
		this.context = context;
		this.bundle = bundle;
		this.url = url;
		this.path = path;
		this.type = type;
		this.callBack = callBack;
	}

	protected HttpUriRequest request() throws Exception {
		// Subclasses override this to change the method and body; the encoded bundle is appended
		// directly after path.
		return new HttpGet(url + path + (bundle == null ? "" : NetUtils.encodeUrl(bundle)));
	}

	@Override
	protected void onPreExecute() {
		if (callBack != null)
			callBack.onPre();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpUriRequest request = request();
			Logg.i("URL", "=" + request.getURI());
			HttpResponse response = GetDefaultHttpClient().execute(request);
			String resultStr = EntityUtils.toString(response.getEntity(), "UTF-8");
			Logg.i("resultStr", "=" + resultStr);
			result = JSON.parseObject(resultStr, type);
		} catch (Exception e) {
			result = null;
			Logg.i("resultStr", "=" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		if (callBack != null)
			callBack.onCancel();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void v) {
		// msg is set only here, so a non-null result always arrives with a null msg.
		if (result == null)
			msg = "请检查您的网络或稍候重试";
		if (callBack != null)
			callBack.onPost(result, msg);
	}
}
