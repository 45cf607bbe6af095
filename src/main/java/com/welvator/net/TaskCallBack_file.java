/*
 * Callbacks for UploadFileTask: start, status text with body, and cancel.
 */
package com.welvator.net;

public interface TaskCallBack_file {
	void onPre();

	void onPost(String statusCode, String resultStr);

	void onCancel();
}
