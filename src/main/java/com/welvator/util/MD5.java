/*
 * Hashes a string's UTF-8 bytes with MD5 and returns lowercase hex.
 */
package com.welvator.util;

import java.security.MessageDigest;

public class MD5 {
	/** 32位小写MD5 */
	public static String encrypt(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
