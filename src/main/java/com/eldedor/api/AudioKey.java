package com.eldedor.api;

/**
 * 声纹钥匙
 */
public class AudioKey {
	// 门的编号(数字), 门发出的音带着它
	public String deviceId;
	// 到期时间, 秒
	public String endTime;
	// 播放的钥匙数据, 0-9、a、b 组成
	public String keyData;
}
