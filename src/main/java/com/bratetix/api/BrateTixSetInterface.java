package com.bratetix.api;

import android.app.Activity;

import com.bratetix.bean.BeanToSet;
import com.bratetix.bean.Devicee;

/**
 * A public entry point for the set operation, with the same parameters and return codes.
 */
public class BrateTixSetInterface {
	/****** 设置 *******
	 * 
	 * -发现设备、连接、设置、断开- 
	 * 
	 * 
	 * 
	 * @param activity		必传
	 * @param callback		必传
	 * @param device 		可为空（传null，连接扫描到的信号最强的设备）
	 * @param bean    		必传
	 * @param type    		必传（1 或 2）
	 * @return 
	 * 		
	 * 		0--成功	//已开始操作，结果通过callback返回
	 * 		1--失败  //设备操作中
	 * 		3--失败  //Activity参数不可为空
	 * 		6--失败  //Callback参数不可为空
	 * 		7--失败  //SDK不能低于 Build.VERSION_CODES.JELLY_BEAN_MR2
	 * 		8--失败  //无蓝牙 init defaultAdapter
	 * 		9--失败  //硬件不支持蓝牙Ble
	 * 		10--失败 //蓝牙未开启
	 * 		11--失败 //不可用蓝牙Ble API
	 * 		12--失败 //BeanToSet参数为空
	 ************************/
	public static int set(Activity activity,
			BlueCallback callback, Devicee device,
			BeanToSet bean, int type) {
		// A result of 0 only means the operation has started, and the outcome arrives later
		// through the callback.
		return BrateTixSet.set(activity, callback, device, bean, type);
	}
}
