/*
 * Runs one Bluetooth LE text exchange with a nearby device. After a set of checks it binds
 * UartService, chooses a device (a one-second scan or a MAC the caller supplies), connects, sends
 * one command chosen by type and reports the reply once through the caller's callback. All state
 * is static and shared between calls, so BrateTix.working rejects overlapping runs and is cleared
 * only in callback(). Each step is posted as a message to one Handler and is triggered by the
 * service binding, the scan timer, a three-second work timer or GATT broadcasts. Every exit path
 * ends in callback(), which unregisters, unbinds, closes the service and cancels timers before it
 * reports.
 */
package com.bratetix.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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

import com.bratetix.bean.BlueKey;
import com.bratetix.u.Logg;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * @Description: 版本号交互
 */
public class BrateTixVersion
{
	//日志TAG
	private static final String tag = "BrateTix";
	//启动扫描
	private static final int WHAT_START_SCAN = 1;
	//停止扫描
	private static final int WHAT_STOP_SCAN = 2;
	/**
	 * Message codes handled in initHandler; timer and broadcast code posts these instead of
	 * calling the steps directly, so each step runs on the handler's thread.
	 */
	private static final int WHAT_CONNECT = 3;
	private static final int WHAT_SEND = 4;
	private static final int WHAT_DISCONNECT = 5;
	private static final int WHAT_CALLBACK = 6;
	//扫描时间
	private static final int SCAN_TIME = 1000;
	//扫描主线程延时
	private static final int SCAN_DELAY = 0;
	//连接线程延时
	private static final int CONN_DELAY = 0;
	//断连延时
	private static final int DISCONNECT_DELAY = 300;
	//发送指令延时
	private static final int SEND_DELAY = 300;
	//回调延时
	private static final int CALLBACK_DELAY = 100;
	//总工作时间
	private static final int WORK_TIME = 3 * 1000;
	//定时线程
	private static Timer scanTimer;
	//定时任务
	private static TimerTask scanTask;
	//工作线程
	private static Handler handler;
	//工作任务
	private static Timer workTimer;
	//工作任务
	private static TimerTask workTask;
	//蓝牙适配器
	private static BluetoothAdapter blueAdapter;
	//上下文
	private static Activity activity_;
	//扫描回调
	private static BluetoothAdapter.LeScanCallback scanCallback;
	//回调
	private static BlueCallback callback_;
	//mac地址
	private static String mac_;
	//软件版本号
	private static String softVersionNO_;
	//硬件版本号
	private static String hardVersionNO_;
	//类型
	private static int type_;
	//扫描结果[设备名必须以KDBLOCK为前缀],按信号强度降序排序
	private static List<BlueKey> listScan;
	//是否已经连接
	private static boolean isConnect;
	//是否已经找到服务
	private static boolean isFound;
	//是否已经回调
	private static boolean hasCallback;
	//操作是否成功
	private static boolean success;
	//ID信息
	private static BlueKey idKey_;
	/**
	 * 版本号交互
	 */
	public static int work(int type, Activity activity, String mac, String softVersionNO, String hardVersionNO, BlueCallback callback)
	{
		// ---------- 验证
		if (BrateTix.working)
		{
			// Each rejection reports result 0 with no key through the callback and returns its own
			// code, matching the codes listed on the public wrapper; nothing is stored or marked
			// working until all checks pass.
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 1;
		}
		if (activity == null)
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 3;
		}
		if (callback == null)
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 6;
		}
		// startLeScan and LeScanCallback, used later, need API level 18 (JELLY_BEAN_MR2).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 7;
		}
		blueAdapter = BluetoothAdapter.getDefaultAdapter();
		if (blueAdapter == null)
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 8;
		}
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 9;
		}
		if (!blueAdapter.isEnabled())
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 10;
		}
		if (!BrateTix.isSdkUsable(activity))
		{
			if (callback != null)
			{
				callback.onresult(0, null);
			}
			return 11;
		}
		// ---------- 初始化
		activity_ = activity;
		mac_ = mac;
		type_ = type;
		softVersionNO_ = softVersionNO;
		hardVersionNO_ = hardVersionNO;
		callback_ = callback;
		// Every field is static and still holds the previous run's values, so each one is reset
		// here before the new run starts.
		listScan = new ArrayList<>();
		handler = null;
		// The no-argument Handler binds to the calling thread's Looper, so work() must be called
		// from a thread that has one, such as the activity's main thread.
		initHandler();
		scanCallback = null;
		initScanCallback();
		isConnect = false;
		isFound = false;
		hasCallback = false;
		success = false;
		// Set before the asynchronous bind so that a second work() call made while binding is
		// rejected with code 1.
		BrateTix.working = true;
		// ---------- 开始服务
		initService();
		return 0;
	}
	/**
	 * 开始服务
	 */
	private static void initService()
	{
		// Binding is asynchronous, and the sequence continues in serviceConn.onServiceConnected.
		// The receiver registered here is unregistered only in callback().
		Intent intent = new Intent(activity_, UartService.class);
		boolean result = activity_.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
		logE(tag, "bindService.result=" + result);
		LocalBroadcastManager.getInstance(activity_).registerReceiver(receiver, makeGattUpdateIntentFilter());
	}
	/**
	 * 服务
	 */
	private static UartService service;
	/**
	 * 开始扫描
	 */
	private static void scan()
	{
		// scanCallback fills listScan for SCAN_TIME (1000 ms); after that the timer thread only
		// posts stop-scan and leaves the stopping to the handler.
		boolean result = blueAdapter.startLeScan(scanCallback);
		logE(tag, "注册扫描结果=" + result);
		scanTimer = new Timer();
		scanTask = new TimerTask()
		{
			@Override
			public void run()
			{
				logE(tag, "【扫描超时】");
				handler.sendEmptyMessage(WHAT_STOP_SCAN);
			}
		};
		scanTimer.schedule(scanTask, SCAN_TIME);
	}
	/**
	 * 停止扫描
	 */
	private static void onStopScan()
	{
		// No matching device was found, so the run ends with success still false and the caller
		// gets 0 and null; the work timer has not been started on this path.
		if(listScan.isEmpty())
		{
			//等待回调完成
			handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
			return;
		}
		Collections.sort(listScan, new Comparator<BlueKey>()
		{
			@Override
			public int compare(BlueKey lhs, BlueKey rhs)
			{
				// Sorts by descending rssi. For lhs -70 and rhs -50 this returns -50 - (-70) = 20,
				// which puts -70 after -50, so the strongest signal ends up at index 0.
				return rhs.rssi - lhs.rssi;
			}
		});
		//最强信号
		idKey_ = listScan.get(0);
		//£££££££££££££££££££££££ 工作超时
		workTimer = new Timer();
		// WORK_TIME (3000 ms) bounds the connect, the send and the reply. If no reply arrives in
		// time, the callback reports whatever success holds, which is false unless a reply set it.
		// On a normal reply, prepareToCallback cancels this timer.
		workTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				logE(tag, "【超时】");
				//等待回调完成
				handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
			}
		};
		workTimer.schedule(workTask, WORK_TIME);
		//£££££££££££££££££££££££ 开始连接
		logE(tag, "----------------");
		handler.sendEmptyMessage(WHAT_CONNECT);
	}
	/**
	 * 初始化扫描回调
	 */
	private static void initScanCallback()
	{
		scanCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord)
			{
				// Keeps only devices whose advertised name has the required prefix and whose
				// address is non-empty. A repeated advertisement from the same address (compared
				// case-insensitively) updates the stored rssi instead of adding a second entry.
				final String name = device.getName();
				final String mac = device.getAddress();
				if (TextUtils.isEmpty(name)|| !name.startsWith("KDBLOCK") || TextUtils.isEmpty(mac))
				{
					return;
				}
				BlueKey blueKey = null;
				for (BlueKey key : listScan)
				{
					if (key == null)
					{
						continue ;
					}
					if (key.mac.equalsIgnoreCase(device.getAddress()))
					{
						blueKey = key;
						break;
					}
				}
				if (blueKey==null)
				{
					blueKey = new BlueKey(device.getAddress(), null, null, null, null);
					blueKey.rssi = rssi;
					listScan.add(blueKey);
				}else{
					blueKey.rssi = rssi;
				}
			}
		};
	}
	/**
	 * 初始化总线程
	 */
	private static void initHandler()
	{
		//开启工作线程
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg != null)
				{
					switch (msg.what)
					{
					case WHAT_START_SCAN:
						//£££££££££££££££££££££££表示正在工作
						BrateTix.working = true;
						// With no MAC a scan runs. Otherwise the given MAC goes into listScan with
						// rssi -1 and stop-scan is posted at once, so onStopScan picks it as the
						// only candidate.
						if (TextUtils.isEmpty(mac_))
						{
							//£££££££££££££££££££££££ 开始扫描
							scan();
						}else{
							//直接使用该mac地址
							BlueKey key = new BlueKey(mac_, null, null, null, null);
							key.rssi = -1;
							listScan.add(key);
							//£££££££££££££££££££££££ 停止扫描
							handler.sendEmptyMessage(WHAT_STOP_SCAN);
						}
						break;
					case WHAT_STOP_SCAN:
						// If stopping the scan or choosing a device throws, the run ends through
						// the normal callback path with success false.
						try
						{
							blueAdapter.stopLeScan(scanCallback);
							//£££££££££££££££££££££££ 停止扫描
							onStopScan();
						} catch (Exception e)
						{
							prepareToCallback();
						}
						break;
					case WHAT_CONNECT:
						connect();
						break;
					case WHAT_SEND:
						// Once callback() has run, a late send message, such as one posted with
						// SEND_DELAY, is ignored.
						if(!hasCallback)
						{
							sendVersionCommand();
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
	 * 发送版本号指令
	 */
	private static void sendVersionCommand()
	{
		String sendItem = "";
		// type picks the command. Type 1 adds each version field only when it is non-empty: soft
		// "1.2" with hard empty gives "[KDB;SetVersionNO;(6:1.2);End]". Any other type leaves the
		// string empty, so send() builds no chunks.
		if(1 == type_)
		{
			//£££££££££££££££££££££££ 设置版本号
			sendItem = "[KDB;SetVersionNO;";
			if(!TextUtils.isEmpty(softVersionNO_))
			{
				sendItem += "(6:" + softVersionNO_ + ")";
			}
			if(!TextUtils.isEmpty(hardVersionNO_))
			{
				sendItem += "(7:" + hardVersionNO_ + ")";
			}
			sendItem += ";End]";
		}else if(2 == type_)
		{
			//£££££££££££££££££££££££ 读取硬件版本号
			sendItem = "[KDB;ReadHardVersionNO;End]";
		}else if(3 == type_)
		{
			//£££££££££££££££££££££££ 读取固件版本号
			sendItem = "[KDB;ReadSoftVersionNO;End]";
		}else if(4 == type_)
		{
			//£££££££££££££££££££££££ 读取系统时间
			sendItem = "[KDB;ReadDateTime;End]";
		}
		send(sendItem);
	}
	/**
	 * 发送
	 */
	private static void send(String sendItem)
	{
		List<String> list = new ArrayList<>();
		// Splits the command into chunks of at most 20 characters: a 31-character command becomes
		// 20 + 11. At exactly 20 characters the else branch yields one chunk and an empty
		// remainder, which ends the loop.
		while (sendItem.length() > 0)
		{
			if (sendItem.length() < 21)
			{
				//£££££££££££££££££££££££ 直接发送
				list.add(sendItem);
				sendItem = "";
			} else
			{
				//£££££££££££££££££££££££ 发送前20个字符
				list.add(sendItem.substring(0, 20));
				sendItem = sendItem.substring(20);
			}
		}
		// Without a bound service the command can't be written, so the run ends as a failure.
		if(service != null)
		{
			service.writeRXCharacteristic(list);
		}else{
			//£££££££££££££££££££££££ 检测失败
			prepareToCallback();
		}
	}
	/**
	 * 准备回调
	 * @return void
	 */
	private static void prepareToCallback()
	{
		//£££££££££££££££££££££££ 清理定时任务
		if(workTimer != null)
		{
			// Cancels the work timeout so it can't post a second callback message, then posts the
			// callback after CALLBACK_DELAY (100 ms).
			workTimer.cancel();
			workTimer = null;
		}
		//£££££££££££££££££££££££ 清理定时任务
		if(workTask != null)
		{
			workTask.cancel();
			workTask = null;
		}
		//延时回调
		handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
	}
	/**
	 * 判断字符串是否为数字
	 * @param text
	 * @param maxNum
	 * @return Boolean
	 */
	private static boolean isDigit(String text, int maxNum)
	{
		if (TextUtils.isEmpty(text))
		{
			return false;
		}
		if (text.length() > maxNum)
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if(!Character.isDigit(text.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断字符串是否只含数字或字母
	 * @param text
	 * @param maxNum
	 * @return Boolean
	 */
	private static boolean isDigitOrLetter(String text, int maxNum)
	{
		if (TextUtils.isEmpty(text))
		{
			return false;
		}
		if (text.length() > maxNum)
		{
			return false;
		}
		Pattern pattern = Pattern.compile("[A-Za-z0-9]*");
		return pattern.matcher(text).matches();
	}
	/**
	 * 连接
	 */
	private static void connect()
	{
		// idKey_ is set in onStopScan; the connection result arrives later as GATT broadcasts
		// handled by receiver.
		if(service != null)
		{
			service.connect(idKey_.mac);
		}else{
			//£££££££££££££££££££££££ 检测失败
			prepareToCallback();
		}
	}
	/**
	 * 断开连接
	 */
	private static void disConnect()
	{
		if(service != null)
		{
			service.disconnect();
		}		
	}
	/**
	 *
	 * @Description: 连接服务
	 */
	private static ServiceConnection serviceConn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder is cast to UartService.LocalBinder, so the service runs in this process.
			// If initialize succeeds, start-scan is posted after SCAN_DELAY (0 ms); otherwise the
			// run ends through the callback.
			service = ((UartService.LocalBinder) rawBinder).getService();
			if(service != null && service.initialize())
			{
				logE(tag, "初始化成功--------------------");
				handler.sendEmptyMessageDelayed(WHAT_START_SCAN, SCAN_DELAY);
			}else{
				logE(tag, "初始化失败");
				//£££££££££££££££££££££££ 延时回调
				handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
			}
		}
		public void onServiceDisconnected(ComponentName classname)
		{
			
		}
	};
    /**
     * 意图监听
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Connected and services-discovered can arrive in either order. Each sets its own flag
            // and posts the send only when the other flag is already set, so the command goes out,
            // after SEND_DELAY (300 ms), once both events have happened.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"))
            {
            	isConnect = true;
            	if(isFound)
            	{
            		//£££££££££££££££££££££££ 延时发送指令
            		handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
            	}
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"))
            {
            	// A disconnect at any stage ends the run, and clearing isConnect stops callback()
            	// from posting another disconnect.
            	isConnect = false;
            	//£££££££££££££££££££££££ 断开服务
            	handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED"))
            {
            	isFound = true;
            	if (service != null)
            	{
					// Notifications are enabled before the command is sent so the reply can come
					// back as data-available broadcasts.
					service.enableTXNotification();
					if(isConnect)
					{
						//£££££££££££££££££££££££ 延时发送指令
						handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
					}
            	}
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE"))
            {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                String txValueIntStr = "";
                String txValueUnsignedIntStr = "";
                int[] txValueInt = new int[txValue.length];
                for (int i = 0; i < txValue.length; i++)
				{
                    txValueIntStr += txValue[i] + ",";
                    txValueUnsignedIntStr += (txValue[i] & 0xff) + ",";
                    txValueInt[i] = txValue[i] & 0xff;
                }
  				try
				{
					// The reply is decoded as GBK. For type 1, a reply starting with "100" to
					// "103" is success. Otherwise a reply containing "400" is failure, and any
					// other reply counts as success. For types 2 to 4 the whole reply text is
					// stored on idKey_: a type 3 reply "V1.0.5" becomes softVersionNO. Each branch
					// ends the run, so only the first data packet is used.
					final String resultStr = new String(txValue, "GBK");
					logE("MainActivity", "resultStr = " + resultStr);
					if(1 == type_ && (resultStr.startsWith("100") || resultStr.startsWith("101") || resultStr.startsWith("102") || resultStr.startsWith("103")))
					{
						success = true;
						//£££££££££££££££££££££££ 开始回调
						prepareToCallback();	  				    				
	  				}else if(resultStr.contains("400"))
	  				{
	  					//£££££££££££££££££££££££ 操作失败
	  					success = false;
	  					//£££££££££££££££££££££££ 开始回调
						prepareToCallback();
	  				}else{
	  					success = true;
						if(2 == type_)
	  					{
							idKey_.hardVersionNO = resultStr;
	  					}else if(3 == type_)
	  					{
	  						idKey_.softVersionNO= resultStr;
	  					}else if(4 == type_)
	  					{
	  						idKey_.systemTime = resultStr;
	  					}
						//£££££££££££££££££££££££ 开始回调
						prepareToCallback();
	  				}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
            }
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"))
            {
				// The device has no UART service, so the run ends with success still false.
				logE(tag, "设备不支持UART.连接");
				//£££££££££££££££££££££££ 失败回调
				prepareToCallback();
            }
        }
    };
    /**
     * 注册意图监听
     * @return IntentFilter
     */
    private static IntentFilter makeGattUpdateIntentFilter()
	{
		// These five actions must match the strings compared in receiver.onReceive; no other
		// broadcast reaches it.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");        
		return intentFilter;
	}
	/**
	 * 回调
	 */
	private static void callback()
	{
		if(!hasCallback)
		{
			// The timeout, the disconnect broadcast and the reply paths can each post
			// WHAT_CALLBACK. Setting this flag first means the cleanup and the report run only
			// once.
			hasCallback = true;
			//£££££££££££££££££££££££ 取消意图监听
			LocalBroadcastManager.getInstance(activity_).unregisterReceiver(receiver);
			//£££££££££££££££££££££££ 取消服务监听
			activity_.unbindService(serviceConn);
			if(isConnect)
			{
				//£££££££££££££££££££££££ 断开连接
				handler.sendEmptyMessage(WHAT_DISCONNECT);
			}
			//£££££££££££££££££££££££ 关闭服务
			if(service != null)
			{
				service.close();
				service.stopSelf();
				service = null;
			}
			//£££££££££££££££££££££££ 清理定时任务
			if(workTimer != null)
			{
				workTimer.cancel();
				workTimer = null;
			}
			//£££££££££££££££££££££££ 清理定时任务
			if(workTask != null)
			{
				workTask.cancel();
				workTask = null;
			}
			if(scanTimer != null)
			{
				scanTimer.cancel();
				scanTimer = null;
			}
			//£££££££££££££££££££££££ 回调
			callback_.onresult(success ? 1 : 0, success ? idKey_ : null);
			BrateTix.working = false;
		}
	}
	/**
	 * 输出LOG
	 * @param tag
	 * @param log
	 * @return void
	 */
	public static void logE(String tag, String log)
	{
		// All logging in this class goes through Logg.e at error level.
		Logg.e(tag, log);
	}
}
