/*
 * All open state lives in static fields shared by manual and automatic opening, so one open runs
 * at a time. Recorder results are posted to the main-thread handler and routed through onHeard,
 * which either ends the running open or, with autoOpen on and nothing running, starts one for the
 * matching auto key. open checks expiry and the headset, then plays on a worker thread and arms
 * timeoutTask. finish is the single exit that cancels the timeout, stops the player, clears the
 * open and reports.
 */
package com.eldedor.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.eldedor.n.ResponseListener;
import com.eldedor.n.ServerRequestTask;
import com.eldedor.tone.ToneDecoderTask;
import com.eldedor.tone.TonePlayer;

import java.util.List;

/**
 * 声纹开门. 手机播放钥匙(TonePlayer), 门听到它认的钥匙后回应 "1" 加自己的编号(deviceId),
 * 录音(ToneDecoderTask)听到回应即开门成功. 自动开门: 门先发出 "0" 加自己的编号, 听到后播放对应的钥匙.
 * 回调都在主线程: 先 onStart, 再 onResult, 状态见 OpenCallback.
 */
public final class EldeDorInterface {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ToneDecoderTask decoder;

	private static boolean autoOpen;
	private static Activity autoActivity;
	private static List<AudioKey> autoKeys;
	private static int autoTimeout;
	private static OpenCallback autoCallback;

	// 正在开的门
	private static AudioKey openKey;
	private static int openIndex;
	private static OpenCallback openCallback;
	private static TonePlayer player;
	private static long startTime;

	/**
	 * open posts this with the caller's timeout; it ends the open with state 2 when no reply
	 * arrives in time.
	 */
	private static final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			finish(2);
		}
	};

	/** Asks the SDK's service (VerifySDK) for this app and its WELVATOR_APPKEY; true only for State 1. */
	public static void init(int mode, Context context, final InitCallback callback) {
		Bundle params = new Bundle();
		params.putString("Name", context.getPackageName());
		params.putString("Code", getAppKey(context));
		new ServerRequestTask(context, params, "VerifySDK", new ResponseListener() {
			@Override
			public void onResult(String response) {
				// A null response and a cancelled request both report false.
				callback.onResult(response != null && response.contains("\"State\":1"));
			}

			@Override
			public void onCancelled() {
				callback.onResult(false);
			}
		}).executeTask();
	}

	private static String getAppKey(Context context) {
		// Any exception while reading, such as an app with no metadata bundle, falls through to an
		// empty string; a bundle without the key returns null instead.
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString("WELVATOR_APPKEY");
		} catch (Exception e) {
		}

		return "";
	}

	public static void startRecord(Activity activity) {
		// Only one recorder exists at a time, so a second call while recording does nothing.
		if (decoder != null) {
			return;
		}
		decoder = new ToneDecoderTask(new ToneDecoderTask.ResultListener() {
			@Override
			public void onResult(final String result) {
				// Posting keeps onHeard, and the static state it touches, on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onHeard(result);
					}
				});
			}
		}, activity);
		decoder.startRecording();
	}

	public static void stopRecord() {
		if (decoder != null) {
			decoder.requestStop();
			// Nulling lets startRecord create a fresh recorder later; a running open keeps waiting
			// for its timeout.
			decoder = null;
		}
	}

	public static void stopSend() {
		if (openKey != null) {
			finish(6);
		}
	}

	public static void enableAutoOpen(boolean enable) {
		autoOpen = enable;
	}

	public static void setAutoOpen(Activity activity, List<AudioKey> keys, int timeout, OpenCallback callback) {
		autoActivity = activity;
		autoKeys = keys;
		autoTimeout = timeout;
		autoCallback = callback;
	}

	public static void startManualOpen(Activity activity, AudioKey key, int timeout, OpenCallback callback) {
		open(activity, key, 0, timeout, callback);
	}

	// 门发出的音是一位类型加它的编号: 1 已开门(回应钥匙), 0 自动开门时门自己的音
	private static void onHeard(String text) {
		// While an open runs, only its reply counts and door announcements are ignored. For
		// example, deviceId "42" finishes on "142".
		if (openKey != null) {
			if (text.equals("1" + openKey.deviceId)) {
				finish(1);
			}
		} else if (autoOpen && autoKeys != null) {
			// The first key whose "0" plus deviceId matches wins, and its list position becomes
			// audioKeyIndex.
			for (int i = 0; i < autoKeys.size(); i++) {
				if (text.equals("0" + autoKeys.get(i).deviceId)) {
					open(autoActivity, autoKeys.get(i), i, autoTimeout, autoCallback);
					return;
				}
			}
		}
	}

	private static void open(Activity activity, final AudioKey key, int index, int timeout, OpenCallback callback) {
		// Cancelling first stops an earlier timeoutTask from finishing this new open.
		handler.removeCallbacks(timeoutTask);
		openKey = key;
		openIndex = index;
		openCallback = callback;
		// finish reports the delay from here in uptime milliseconds.
		startTime = SystemClock.uptimeMillis();
		// onStart fires before any check, so even the immediate results 5 and 3 follow it.
		callback.onStart();
		// endTime is seconds compared with wall-clock seconds, and an empty endTime never expires.
		// For example, endTime "100" with the clock at 200 s finishes with 5.
		if (!TextUtils.isEmpty(key.endTime) && Long.parseLong(key.endTime) < System.currentTimeMillis() / 1000) {
			finish(5);
		} else if (((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
			finish(3);
		} else {
			// player marks the current playback, so speakerFailed can tell whether a failure still
			// belongs to the running open.
			final TonePlayer tonePlayer = player = new TonePlayer();
			// timeout is in seconds; 10 arms the task for 10000 ms.
			handler.postDelayed(timeoutTask, timeout * 1000L);
			new Thread() {
				@Override
				public void run() {
					try {
						tonePlayer.startPlayback(key.keyData, new ToneDecoderTask.ResultListener() {
							@Override
							public void onResult(String result) {
								// 播完为 "stopplay", 扬声器没能播放为 ""
								if (result.length() == 0) {
									speakerFailed(tonePlayer);
								}
							}
						});
						tonePlayer.playMessage();
					} catch (Exception e) {
						speakerFailed(tonePlayer);
					}
				}
			}.start();
		}
	}

	private static void speakerFailed(final TonePlayer tonePlayer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A failure from a player that finish already stopped, or that a newer open
				// replaced, is ignored.
				if (player == tonePlayer) {
					finish(4);
				}
			}
		});
	}

	private static void finish(int state) {
		handler.removeCallbacks(timeoutTask);
		if (player != null) {
			player.requestStop();
			player = null;
		}
		// openKey and openCallback are cleared before the callback, so the callback can start
		// another open and a late reply or stopSend cannot finish this one twice.
		AudioKey key = openKey;
		OpenCallback callback = openCallback;
		openKey = null;
		openCallback = null;
		callback.onResult(openIndex, key, state, (int) (SystemClock.uptimeMillis() - startTime));
	}
}
