package com.eldedor.tone;

public final class RawNumTone {
	// 0号音的频率(Hz): 44100 * 51 / 128
	public static final int toneFrequency = 17571;
	// 解码出的音号对应的数字; 0 为起始音, 10 为结束音
	public static final String[] interval = {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};
	// 尾音: 每个采样 17 * 2π / 128 弧度
	public static final float tailStep = 0.8344855F;
}
