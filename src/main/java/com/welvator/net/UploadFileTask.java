package com.welvator.net;

import com.bratetix.n.NetParallelTask;
import com.bratetix.u.Logg;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.File;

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
		try (CloseableHttpClient client = HttpClients.createSystem()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody(name, file).build());
			HttpResponse response = client.execute(post);
			codeStr = "" + response.getStatusLine().getStatusCode();
			resultStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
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
