/*
 * Holds the base address that GeneralGetTask puts before every request path, and the connect and
 * read timeouts in milliseconds used by NetParallelTask.
 */
package com.bratetix.n;

public class NetConst {
	public static final String ServerIP = "http://service.example/AppService/";
	private static final String Release = "http://service.example/AppService/";
	private static final String Test = "http://203.0.113.10:21501/AppService/";
	public static final String VerifySDK = "VerifySDK";
	
	public static final Integer CONNECTION_TIMEOUT = 18000;
	public static final Integer SO_TIMEOUT = 30000;
}
