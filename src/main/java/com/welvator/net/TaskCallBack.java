/*
 * Callbacks around GeneralGetTask: before start, with the parsed result and message, and on
 * cancel.
 */
package com.welvator.net;

public interface TaskCallBack {
	void onPre();

	void onPost(Object result, String msg);

	void onCancel();
}
