/*
 * Hooks GeneralGetTask calls before a request, after it ends, and on cancel.
 */
package com.bratetix.n;

public interface TaskCallBack {
	void onPre();

	void onPost(String resultStr, String msg);

	void onCancel();
}
