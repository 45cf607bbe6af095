package com.eldedor.jni;

/**
 * 音频检测(原为本地库, 这里用 Java 写).
 * a(n, lo, hi, mode, level): 每帧取 n 个采样, 按 max(n, 128) 点的 DFT 看频点 lo..hi
 * (频点 k 即每个采样 k * 2π / max(n, 128) 弧度, 128 点时 i 号音在 51 - i);
 * mode 1 只看有没有音, mode 0 求出是几号音; level 为最小的均方根幅度.
 */
public class MyJNI {
	private int n;
	private int lo;
	private int hi;
	private int mode;
	private int level;

	public void a(int n, int lo, int hi, int mode, int level) {
		this.n = n;
		this.lo = lo;
		this.hi = hi;
		this.mode = mode;
		this.level = level;
	}

	/**
	 * mode 1: 有音返回 1, 没有返回 0; mode 0: 返回音号 hi - 峰值频点, 没有音返回 -1.
	 * 峰值频点写入 peakIndexes[0].
	 */
	public int fft(short[] frame, long[] peakIndexes) {
		double energy = 0;
		for (int i = 0; i < n; i++) {
			energy += (double) frame[i] * frame[i];
		}
		int peak = -1;
		double peakPower = 0;
		if (energy >= (double) level * level * n) {
			int size = Math.max(n, 128);
			for (int k = lo; k <= hi; k++) {
				double re = 0, im = 0, w = 2 * Math.PI * k / size;
				for (int i = 0; i < n; i++) {
					re += frame[i] * Math.cos(w * i);
					im -= frame[i] * Math.sin(w * i);
				}
				if (re * re + im * im > peakPower) {
					peakPower = re * re + im * im;
					peak = k;
				}
			}
			// 纯音的峰值功率约为 n * 能量 / 2, 不到 1/4 说明不是带内的单一音
			if (peakPower * 4 < energy * n) {
				peak = -1;
			}
		}
		peakIndexes[0] = peak;
		if (mode == 1) {
			return peak < 0 ? 0 : 1;
		}
		return peak < 0 ? -1 : hi - peak;
	}
}
