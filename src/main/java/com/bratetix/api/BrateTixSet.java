/*
 * Runs one asynchronous Bluetooth LE job: it finds a lock by name prefix, connects through
 * UartService, writes one settings command and reports the outcome through BlueCallback. set
 * checks its input and stores everything in static fields, so only one job can run at a time,
 * guarded by BrateTix.working. Each step then moves forward as a Handler message: service bound,
 * scan, device chosen, connect, wait for the connect and discovery broadcasts, send, then wait for
 * a reply code. Every ending path goes through stopWorkAndCallback into callback, which tears down
 * the receiver, binding, service and timers.
 */
package com.bratetix.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bratetix.bean.BeanToSet;
import com.bratetix.bean.Devicee;
import com.bratetix.u.Logg;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class BrateTixSet {
	private static final String tag = "BrateTix";

	private static BlueCallback callback_;
	private static Activity activity_;
	private static BluetoothAdapter blueAdapter;
	private static List<Devicee> devicesScaned;
	private static Devicee chosenDevice;
	/**
	 * Requested target; null means the strongest matching device from the scan is used.
	 */
	private static Devicee device_;
	private static BeanToSet bean_;
	/**
	 * 1 selects the password command and 2 the code command; any other value sends nothing, and
	 * the job ends as failed when the work timer fires.
	 */
	private static int type_;
	private static UartService service;
	private static LeScanCallback scanCallback;

	/**
	 * Created in set with the no-argument Handler constructor, so messages run on the Looper of
	 * the thread that called set, and that thread must have one. Timer tasks hand their work over
	 * through it.
	 */
	private static Handler handler;
	private static final int WHAT_START_SCAN = 1;
	private static final int WHAT_STOP_SCAN = 2;
	private static final int WHAT_CONNECT = 3;
	private static final int WHAT_SEND = 4;
	private static final int WHAT_DISCONNECT = 5;
	private static final int WHAT_CALLBACK = 6;

	private static final int SCAN_DELAY = 0;
	private static final int CONN_DELAY = 0;
	private static final int SEND_DELAY = 300;
	private static final int DISCONNECT_DELAY = 300;
	private static final int CALLBACK_DELAY = 100;

	private static Timer workTimer;
	private static TimerTask workTask;
	/**
	 * Limit from device choice to result: if no reply code arrives within 3 s, the job ends as
	 * failed.
	 */
	private static final int WORK_TIME = 3 * 1000;

	private static Timer scanTimer;
	private static TimerTask scanTask;
	private static final int SCAN_TIME = 1200;

	/**
	 * isConnect and isFound must both be true before the command is sent; whichever broadcast
	 * arrives second posts WHAT_SEND.
	 */
	private static boolean isConnect;
	private static boolean isFound;
	/**
	 * Makes callback run its teardown and report once per job, and stops a late WHAT_SEND.
	 */
	private static boolean hasCallback;
	/**
	 * Set only from a reply code; it stays false on timeout, disconnect or any error.
	 */
	private static boolean success;

	/**
	 * Every rejection also calls onresult(0, null) when a callback is given, and then returns a
	 * nonzero code. A return of 0 only means the job has started; the result comes later through
	 * the callback.
	 */
	public static int set(Activity activity, BlueCallback callback, Devicee device, BeanToSet bean, int type) {
		// The working flag is set once a call is accepted and is cleared in callback(), so a
		// second call in between gets 1.
		if (BrateTix.working) {
			if (callback != null)
				callback.onresult(0, null);
			return 1;
		}
		if (activity == null) {
			if (callback != null)
				callback.onresult(0, null);
			return 3;
		}
		if (callback == null) {
			if (callback != null)
				callback.onresult(0, null);
			return 6;
		}
		if (bean == null) {
			if (callback != null)
				callback.onresult(0, null);
			return 12;
		}
		// LE scanning through BluetoothAdapter needs API 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (callback != null)
				callback.onresult(0, null);
			return 7;
		}
		blueAdapter = BluetoothAdapter.getDefaultAdapter();
		if (blueAdapter == null) {
			if (callback != null)
				callback.onresult(0, null);
			return 8;
		}
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (callback != null)
				callback.onresult(0, null);
			return 9;
		}
		if (!blueAdapter.isEnabled()) {
			if (callback != null)
				callback.onresult(0, null);
			return 10;
		}
		if (!BrateTix.isSdkUsable(activity)) {
			if (callback != null)
				callback.onresult(0, null);
			return 11;
		}
		activity_ = activity;
		callback_ = callback;
		device_ = device;
		bean_ = bean;
		type_ = type;
		// The fields are static and keep the previous job's values, so all per-job state is reset
		// here.
		devicesScaned = new ArrayList<Devicee>();
		chosenDevice = null;
		handler = null;
		initHandler();
		scanCallback = null;
		initScanCallback();
		isConnect = false;
		isFound = false;
		hasCallback = false;
		success = false;
		// Marked busy before binding, so a second set during setup is refused.
		BrateTix.working = true;
		// Returns at once; scanning starts only after onServiceConnected.
		initService();
		return 0;
	}

	private static void initService() {
		Intent bindIntent = new Intent(activity_, UartService.class);
		// BIND_AUTO_CREATE creates the service if needed. The receiver registered next listens for
		// the connection and data broadcasts that drive the later steps.
		boolean bound = activity_.bindService(bindIntent, serviceConn, Context.BIND_AUTO_CREATE);
		logE(tag, "bindService.result=" + bound);
		LocalBroadcastManager.getInstance(activity_).registerReceiver(receiver, makeGattUpdateIntentFilter());
	}

	private static ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			service = ((UartService.LocalBinder) rawBinder).getService();
			// If the service is missing or fails to initialize, the job ends as failed without
			// scanning.
			if (service != null && service.initialize()) {
				handler.sendEmptyMessageDelayed(WHAT_START_SCAN, SCAN_DELAY);
			} else {
				stopWorkAndCallback();
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	/**
	 * Starts the LE scan and a one-shot timer that posts WHAT_STOP_SCAN after SCAN_TIME, so
	 * stopping runs on the handler thread.
	 */
	private static void scan() {
		blueAdapter.startLeScan(scanCallback);
		scanTimer = new Timer();
		scanTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(WHAT_STOP_SCAN);
			}
		};
		scanTimer.schedule(scanTask, SCAN_TIME);
	}

	/**
	 * Cancels the scan timer before posting WHAT_STOP_SCAN itself, so the timer does not post it
	 * again later.
	 */
	private static void stopScan() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
		handler.sendEmptyMessage(WHAT_STOP_SCAN);
	}

	private static void initScanCallback() {
		scanCallback = new LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
				String name = device.getName();
				String mac = device.getAddress();
				// Only devices whose advertised name has the fixed prefix and whose address is
				// non-empty count.
				if (!TextUtils.isEmpty(name) && name.startsWith("KDBLOCK")) {
					if (!TextUtils.isEmpty(mac)) {
						if (device_ == null) {
							// no target given: collect all devices, refreshing the rssi of known ones
							for (Devicee d : devicesScaned) {
								if (mac.equals(d.mac)) {
									d.rssi = rssi;
									return;
								}
							}
							devicesScaned.add(new Devicee(mac, rssi));
						} else {
							// With a target, only its address counts. Because the list must be
							// empty, only the first sighting adds it and stops the scan.
							if (mac.equals(device_.mac) && devicesScaned.isEmpty()) {
								devicesScaned.add(new Devicee(mac, rssi));
								stopScan();
							}
						}
					}
				}
			}
		};
	}

	private static void onStopScan() {
		int len = devicesScaned.size();
		// If no matching device was seen in the scan window, the job ends as failed.
		if (devicesScaned.isEmpty()) {
			stopWorkAndCallback();
		} else {
			if (len > 1) {
				// strongest signal first
				Collections.sort(devicesScaned, new Comparator<Devicee>() {
					@Override
					public int compare(Devicee lhs, Devicee rhs) {
						// RSSI is a negative dBm value, so rhs - lhs sorts in descending order, for
						// example -40 before -70.
						return rhs.rssi - lhs.rssi;
					}
				});
			}
			chosenDevice = devicesScaned.get(0);
			// The work timer starts here, so WORK_TIME covers connect, discovery, send and reply,
			// but not the scan.
			workTimer = new Timer();
			workTask = new TimerTask() {
				@Override
				public void run() {
					stopWorkAndCallback();
				}
			};
			workTimer.schedule(workTask, WORK_TIME);
			logE(tag, "----------------");
			handler.sendEmptyMessage(WHAT_CONNECT);
		}
	}

	private static void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {
					case WHAT_START_SCAN:
						BrateTix.working = true;
						scan();
						break;
					case WHAT_STOP_SCAN:
						// A failure while stopping the scan or choosing a device ends the job
						// instead of leaving it pending.
						try {
							blueAdapter.stopLeScan(scanCallback);
							onStopScan();
						} catch (Exception e) {
							stopWorkAndCallback();
						}
						break;
					case WHAT_CONNECT:
						connect();
						break;
					case WHAT_SEND:
						// Skips sending once the job has ended, since this message is delayed by
						// SEND_DELAY and may arrive after callback.
						if (!hasCallback) {
							if (type_ == 1) {
								setPwd();
							} else if (type_ == 2) {
								setCode();
							}
						}
						break;
					case WHAT_DISCONNECT:
						disConnect();
						break;
					case WHAT_CALLBACK:
						callback();
						break;
					}
				}
			}
		};
	}

	/**
	 * 设置企业码和密码：[KDB;SetPWD;企业码;密码;(1:新企业码)(2:新密码);End]，锁先核对当前企业码和密码
	 */
	private static void setPwd() {
		// The new company code must be up to 15 digits and the new password up to 30 ASCII letters
		// or digits. Example: 88 and Xy9 give items (1:88)(2:Xy9).
		setCommand("SetPWD", "(1:" + bean_.newCompanyCode + ")(2:" + bean_.newBluePwd + ")",
				isDigit(bean_.newCompanyCode, 15) && isDigitOrLetter(bean_.newBluePwd, 30));
	}

	/**
	 * 设置编码：[KDB;SetCode;企业码;密码;(3:编码);End]
	 */
	private static void setCode() {
		setCommand("SetCode", "(3:" + bean_.code + ")", isDigit(bean_.code, 15));
	}

	/**
	 * Builds the frame only when the command's own check and the checks on the current company
	 * code and password all pass; otherwise the job ends as failed without writing. Example:
	 * companyCode 123, bluePwd ab12 and code 456 for SetCode give
	 * [KDB;SetCode;123;ab12;(3:456);End], which is 34 characters.
	 */
	private static void setCommand(String name, String items, boolean valid) {
		// An empty current password is replaced by a fixed default before it is checked.
		String pwd = TextUtils.isEmpty(bean_.bluePwd) ? "00000000" : bean_.bluePwd;
		if (valid && isDigit(bean_.companyCode, 15) && isDigitOrLetter(pwd, 30))
			send("[KDB;" + name + ";" + bean_.companyCode + ";" + pwd + ";" + items + ";End]");
		else
			stopWorkAndCallback();
	}

	private static void send(String content) {
		// split into chunks of at most 20 characters
		List<String> list = new ArrayList<String>();
		// Example: the 34-character frame above becomes two chunks, of 20 and 14 characters.
		while (content.length() > 0) {
			if (content.length() < 21) {
				list.add(content);
				content = "";
			} else {
				list.add(content.substring(0, 20));
				content = content.substring(20);
			}
		}
		logE(tag, "发送");
		if (service != null) {
			// The whole chunk list goes to the service in one call; the reply arrives later as a
			// data broadcast.
			service.writeRXCharacteristic(list);
		} else {
			stopWorkAndCallback();
		}
	}

	/**
	 * Can be reached from several paths in one job. Cancelling the work timer stops a later
	 * timeout, and hasCallback makes the posted WHAT_CALLBACK act only once. From the timer thread
	 * it only posts to the handler.
	 */
	private static void stopWorkAndCallback() {
		if (workTimer != null) {
			workTimer.cancel();
			workTimer = null;
		}
		if (workTask != null) {
			workTask.cancel();
			workTask = null;
		}
		handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
	}

	/**
	 * Requires a non-empty value of at most len characters, all digits; Character.isDigit also
	 * accepts non-ASCII Unicode digits. Example with len 15: 123 passes, while 12a and a 16-digit
	 * value fail.
	 */
	private static boolean isDigit(String content, int len) {
		if (TextUtils.isEmpty(content))
			return false;
		if (content.length() > len)
			return false;
		for (int i = 0; i < content.length(); i++) {
			if (!Character.isDigit(content.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires a non-empty value of at most len ASCII letters and digits. The empty check comes
	 * first, so the * in the pattern never admits an empty value.
	 */
	private static boolean isDigitOrLetter(String content, int len) {
		if (TextUtils.isEmpty(content))
			return false;
		if (content.length() > len)
			return false;
		Pattern pattern = Pattern.compile("[A-Za-z0-9]*");
		if (!pattern.matcher(content).matches()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * chosenDevice is set in onStopScan, which posts WHAT_CONNECT only after choosing.
	 */
	private static void connect() {
		if (service != null)
			service.connect(chosenDevice.mac);
		else
			stopWorkAndCallback();
	}

	private static void disConnect() {
		if (service != null) {
			service.disconnect();
		}
	}

	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
			final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
			final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
			final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
			final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
			final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

			if (action.equals(ACTION_GATT_CONNECTED)) {
				isConnect = true;
				// Sending also waits for service discovery; if discovery came first, this is the
				// second event and it posts the send.
				if (isFound)
					handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
			}
			if (action.equals(ACTION_GATT_DISCONNECTED)) {
				isConnect = false;
				// A dropped link at any stage ends the job; success keeps any value already set by
				// a reply.
				stopWorkAndCallback();
			}
			if (action.equals(ACTION_GATT_SERVICES_DISCOVERED)) {
				isFound = true;
				if (service != null) {
					// The service's notification path is enabled before any send is posted.
					service.enableTXNotification();
					if (isConnect) {
						handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
					}
				}
			}
			if (action.equals(ACTION_DATA_AVAILABLE)) {
				byte[] txValue = intent.getByteArrayExtra(EXTRA_DATA);
				String txValueIntStr = "";
				String txValueUnsignedIntStr = "";
				int len = txValue.length;
				int[] txValueInt = new int[len];
				for (int i = 0; i < len; i++) {
					txValueIntStr += txValue[i] + ",";
					txValueUnsignedIntStr += (txValue[i] & 0xFF) + ",";
					txValueInt[i] = txValue[i] & 0xFF;
				}
				String result = "";
				try {
					// Decoded as GBK. If that charset is unsupported, result stays empty, no code
					// matches, and the work timer ends the job.
					result = new String(txValue, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// 102-105 report success, 400 reports failure
				if (result.contains("102") || result.contains("103") || result.contains("104") || result.contains("105")) {
					success = true;
					stopWorkAndCallback();
				} else if (result.contains("400")) {
					success = false;
					stopWorkAndCallback();
				}
			}
			if (action.equals(DEVICE_DOES_NOT_SUPPORT_UART)) {
				logE(tag, "设备不支持UART.连接");
				stopWorkAndCallback();
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	/**
	 * Unregisters and unbinds first so no further broadcasts reach this job, then closes the
	 * service and the timers, and only then reports. working is cleared only after onresult
	 * returns, so a set called from inside onresult gets 1.
	 */
	private static void callback() {
		if (hasCallback)
			return;
		hasCallback = true;
		LocalBroadcastManager.getInstance(activity_).unregisterReceiver(receiver);
		activity_.unbindService(serviceConn);
		if (isConnect) {
			handler.sendEmptyMessage(WHAT_DISCONNECT);
		}
		if (service != null) {
			service.close();
			service.stopSelf();
			service = null;
		}
		if (workTimer != null) {
			workTimer.cancel();
			workTimer = null;
		}
		if (workTask != null) {
			workTask.cancel();
			workTask = null;
		}
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		// Reports 1 when a success code was seen and 0 otherwise; the second argument is null
		// here.
		callback_.onresult(success ? 1 : 0, null);
		BrateTix.working = false;
	}
	
	public static void logE(String tag, String msg) {
		Logg.e(tag, msg);
	}
}
