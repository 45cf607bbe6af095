/*
 * Reuses GeneralGetTask's flow with an empty path, but sends a POST to url whose body is the
 * bundle encoded as UTF-8 form fields.
 */
package com.welvator.net;

import android.content.Context;
import android.os.Bundle;

import com.bratetix.n.NetUtils;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/** 表单POST请求，返回的JSON解析为type */
public class GeneralPostTask extends GeneralGetTask {

	public GeneralPostTask(Object owner, Object parent, Context context, Bundle bundle, String url, Class<?> type,
			TaskCallBack callBack) {
		super(owner, parent, context, bundle, url, "", type, callBack);
	}

	@Override
	protected HttpUriRequest request() throws Exception {
		HttpPost post = new HttpPost(url);
		// A null bundle sends a POST with no body.
		if (bundle != null)
			post.setEntity(new UrlEncodedFormEntity(NetUtils.formatPostData(bundle), "UTF-8"));
		return post;
	}
}
