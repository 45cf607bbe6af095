package com.eldedor.api;

public interface OpenCallback {
	void onStart();

	/**
	 * @param openState 1 已开门, 2 门没有回应, 3 插着耳机, 4 扬声器初始化失败, 5 钥匙已过期, 6 已停止
	 * @param delay     从开始到结果的毫秒数
	 */
	void onResult(int audioKeyIndex, AudioKey key, int openState, int delay);
}
