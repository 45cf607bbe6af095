/*
 * Uploads one file as a multipart form field and reports the HTTP status as text along with the
 * response body to a TaskCallBack_file. The Apache builder only produces the multipart body, which
 * is written straight into a HttpURLConnection.
 */
package com.welvator.net;

import com.bratetix.n.NetParallelTask;
import com.bratetix.u.Logg;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** 以multipart表单上传文件，回调HTTP状态码和返回内容 */
public class UploadFileTask extends NetParallelTask {
	private String name;
	private File file;
	private String url;
	private TaskCallBack_file callBack;
	private String codeStr;
	private String resultStr;

	public UploadFileTask(Object owner, String name, File file, String url, TaskCallBack_file callBack) {
		this.name = name;
		this.file = file;
		this.url = url;
		this.callBack = callBack;
	}

	@Override
	protected void onPreExecute() {
		if (callBack != null)
			callBack.onPre();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// HttpURLConnection: Android's own org.apache.http.conn.ssl classes break httpclient 4.5's https
		try {
			HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody(name, file).build();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			// The entity's content type carries the multipart boundary, so the header must be
			// taken from it.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			entity.writeTo(conn.getOutputStream());
			codeStr = "" + conn.getResponseCode();
			// The \A delimiter makes next() return the whole stream as one token. For error
			// statuses getInputStream throws, leaving resultStr null after codeStr is already set.
			resultStr = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			// Any failure leaves the fields as they stood, so onPost may receive nulls.
			Logg.i("upload", "=" + e.getMessage());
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
		if (callBack != null)
			callBack.onPost(codeStr, resultStr);
	}
}
