/*
 * Two timeout constants for network requests: connect and socket.
 */
package com.eldedor.n;

public final class HttpConfig {
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int SO_TIMEOUT = 20000;
}
