/*
 * Network address constants; ServerIP is a non-final static, so code can reassign it at runtime.
 */
package com.welvator.net;

public class NetConst {
	/** 服务器地址（不带末尾的“/”）；系统属性 welvator.server 可改指它处 */
	public static String ServerIP = System.getProperty("welvator.server", "http://server.welvator.example");
	/** 用户协议 */
	public static final String Agreement = "http://service.vendor.example/";
}
