/*
 * Turns accelerometer events into shake callbacks. start registers at game rate, each event is
 * tested against SHAKE_THRESHOLD and SHAKE_INTERVAL, and stop unregisters, so start and stop must
 * be paired.
 */
package com.welvator.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** 摇一摇：加速度任一方向超过阈值即为一次摇动，两次摇动至少相隔一秒 */
public class ShakeUtil implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 17;
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private long lastShakeTime;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeUtil(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered, and no shake is ever reported.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		// Readings include gravity of about 9.8 on the downward axis, so a phone at rest stays
		// below 17.
		if (Math.abs(v[0]) > SHAKE_THRESHOLD || Math.abs(v[1]) > SHAKE_THRESHOLD || Math.abs(v[2]) > SHAKE_THRESHOLD) {
			long now = System.currentTimeMillis();
			// The gap must be strictly over 1000 ms; lastShakeTime starts at 0, so the first shake
			// always passes.
			if (now - lastShakeTime > SHAKE_INTERVAL) {
				lastShakeTime = now;
				if (onShakeListener != null)
					onShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
