/*
 * Callback that reports whether SDK verification succeeded.
 */
package com.eldedor.api;

public interface InitCallback {
	void onResult(Boolean success);
}
