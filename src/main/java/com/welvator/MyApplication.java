/*
 * Initializes the xUtils framework once, when the application process is created.
 */
package com.welvator;

import android.app.Application;

import org.xutils.x;

/** 应用入口：初始化xUtils（视图注入、图片、任务、数据库） */
public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
	}
}
