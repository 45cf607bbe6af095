/*
 * Receives a ServerRequestTask response string, or notice of its cancellation.
 */
package com.eldedor.n;

public interface ResponseListener {
	void onResult(String response);

	void onCancelled();
}
