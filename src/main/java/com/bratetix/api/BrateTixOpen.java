/*
 * Runs two Bluetooth LE flows that share static fields and one Handler message queue: a scan-only
 * pass that reports which of the caller's keys are in range, and an open flow that binds
 * UartService, scans, connects to the strongest matching key and writes a command to it. Scan or
 * open first checks the inputs and the device, returning a nonzero code on the first failed check,
 * then sets BrateTix.working and starts the flow. Timer tasks end short scan windows by posting
 * WHAT_STOP_SCAN. In the open flow, GATT broadcasts drive the connect and send steps, and the run
 * ends through WHAT_CALLBACK, which tears down and reports resultCode. Both entry points return
 * busy while BrateTix.working is set, because the two flows overwrite the same handler, timers and
 * lists.
 */
package com.bratetix.api;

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
 * 蓝牙开门
 */
public class BrateTixOpen {
    private static final String tag = "BrateTix";

    /**
     * Delays in milliseconds passed to Handler.sendEmptyMessageDelayed; a zero delay queues the
     * message without waiting.
     */
    private static final int SCAN_DELAY = 0;
    private static final int CONN_DELAY = 0;
    private static final int DISCONNECT_DELAY = 500;
    private static final int SEND_DELAY = 300;
    private static final int CALLBACK_DELAY = 200;

    /**
     * Message codes for the Handler built by initHandler or initHandler2; the scan-only handler
     * reacts only to start scan, stop scan and callback.
     */
    private static final int WHAT_START_SCAN = 1;
    private static final int WHAT_STOP_SCAN = 2;
    private static final int WHAT_CONNECT = 3;
    private static final int WHAT_SEND = 4;
    private static final int WHAT_DISCONNECT = 5;
    private static final int WHAT_CALLBACK = 6;
    /**
     * Length of one scan window. With scanCount starting at 0, a run that finds nothing gets four
     * windows (expiries at counts 0, 1 and 2 re-arm, count 3 stops), so about 3200 ms.
     */
    private static final int SCAN_TIME = 800;
    /**
     * Once a key is chosen, connect, discovery, write and reply must finish within this time, or
     * the work timer forces WHAT_CALLBACK 200 ms later.
     */
    private static final int WORK_TIME = 3000;

    /**
     * Number of scan-window expiries in the current run; each entry point resets it to zero.
     */
    private static int scanCount = 0;
    /**
     * Result passed to BlueCallback.onresult: 0 until send issues a write and sets 3; a reply
     * starting with 100 or 101 sets 1, and one starting with 400 sets 2.
     */
    private static int resultCode;

    /**
     * Caller's candidate keys: scanList for Scan, list for open; the scan callbacks match
     * sightings against them.
     */
    private static List<BlueKey> scanList;
    private static List<BlueKey> list;

    private static BlueCallback callback;
    private static Timer workTimer;
    private static Context context;
    private static BluetoothAdapter blueAdapter;
    private static UartService service;
    private static List<BlueKey> listScan;
    /**
     * Strongest matching key chosen in onStopScan; connect and open both dereference it, and
     * callback reports it (null if none was chosen).
     */
    private static BlueKey idKey;
    private static BluetoothAdapter.LeScanCallback leScanCallback;
    private static Handler handler;
    /**
     * WHAT_SEND needs both a connected and a services-discovered broadcast, so whichever of these
     * two flags is set second posts it.
     */
    private static boolean isConnect;
    private static boolean isFound;
    private static TimerTask scanTask;
    private static Timer scanTimer;
    private static TimerTask workTask;
    /**
     * Makes callback tear down and report only once per run, and stops a late WHAT_SEND from
     * writing after teardown.
     */
    private static boolean hasCallback;

    private static ScanCallback scanCallback;//不连接，只扫描回调

    private static Context scanContext;//不连接，只扫描上下文

    private static BluetoothAdapter.LeScanCallback leScanCallback2;//不连接，只扫描

    private static List<BlueKey> listScan2;//不连接，只扫描列表

    /**
     * 只用于扫描，之后返回信息
     */
    public static int Scan(Context context, List<BlueKey> scanListIn, ScanCallback callback) {
        // Codes are 1 null callback, 2 null context, 9 empty list, 3 busy, 4 API too old, 5 no
        // adapter, 6 no BLE feature, 7 Bluetooth off, 8 BrateTix.isSdkUsable false; 0 means
        // scanning was queued.
        if (callback == null) {
            return 1;
        }

        if (context == null) {
            return 2;
        }

        if (scanListIn == null || scanListIn.isEmpty()) {
            return 9;
        }

        if (BrateTix.working) {
            return 3;
        }

        // BluetoothAdapter.startLeScan and LeScanCallback need API 18 (JELLY_BEAN_MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return 4;
        }

        blueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueAdapter == null) {
            return 5;
        }

        //检查设备是否有BLE功能
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 6;
        }

        //检查设备蓝牙是否打开
        if (!blueAdapter.isEnabled()) {
            return 7;
        }

        if (!BrateTix.isSdkUsable(context)) {
            return 8;
        }

        // Kept in static fields because leScanCallback2 and callback2 read them later on handler
        // and scan threads.
        scanContext = context;
        scanList = scanListIn;
        scanCallback = callback;

        // Fresh result list and count so nothing from an earlier run is reported and the run gets
        // its full four windows.
        listScan2 = new ArrayList<BlueKey>();
        scanCount = 0;
        // Set before returning so that a second Scan or open during this run returns busy.
        BrateTix.working = true;
        // Replaces the shared handler with the scan-only one; it must exist before the message
        // below is posted. A Handler built this way binds to the calling thread's Looper, so Scan
        // must be called on a Looper thread.
        initHandler2();
        initScanCallback2();
        handler.sendEmptyMessageDelayed(WHAT_START_SCAN, SCAN_DELAY);
        return 0;
    }

    /**
     * 开门。一次开一个门。
     *
     * @return 0：开启流程。非0：开启失败
     */
    public static int open(Context contextIn, List<BlueKey> listIn, BlueCallback callbackIn) {
        // On each failure, callbackIn.onresult(0, null) runs when a callback is given, and the
        // return value names the check: 1 busy, 3 null context, 5 empty list, 6 null callback, 7
        // API too old, 8 no adapter, 9 no BLE, 10 Bluetooth off, 11 BrateTix.isSdkUsable false.
        if (BrateTix.working) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 1;
        }

        if (contextIn == null) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 3;
        }

        if (listIn == null || listIn.size() < 1) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 5;
        }

        if (callbackIn == null) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 6;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 7;
        }

        blueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueAdapter == null) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 8;
        }

        //检查设备是否有BLE功能
        if (!contextIn.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 9;
        }

        //检查设备蓝牙是否打开
        if (!blueAdapter.isEnabled()) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 10;
        }

        if (!BrateTix.isSdkUsable(contextIn)) {
            if (callbackIn != null) {
                callbackIn.onresult(0, null);
            }
            return 11;
        }

        // Resets all per-run state. The handler is rebuilt on the calling thread before
        // initService, because the service connection posts to it.
        context = contextIn;
        list = listIn;
        callback = callbackIn;
        listScan = new ArrayList<BlueKey>();
        idKey = null;
        scanCount = 0;
        handler = null;
        initHandler();
        leScanCallback = null;
        initScanCallback();

        // Clears flags left by a previous run so its connection state or finished callback cannot
        // affect this one.
        isConnect = false;
        isFound = false;
        hasCallback = false;
        resultCode = 0;
        BrateTix.working = true;
        // Scanning is not started here; onServiceConnected posts WHAT_START_SCAN once the bound
        // service initializes.
        initService();
        return 0;
    }

    /**
     * After binding, starts the scan if the service initializes; otherwise it ends the run through
     * WHAT_CALLBACK with resultCode 0 and a null idKey.
     */
    private static ServiceConnection serviceConn = new ServiceConnection() {

        public void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            service = ((UartService.LocalBinder) rawBinder).getService();
            if (service != null && service.initialize()) {
                handler.sendEmptyMessageDelayed(WHAT_START_SCAN, SCAN_DELAY);
            } else {
                handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
            }
        }

        public void onServiceDisconnected(final ComponentName classname) {
        }
    };

    /**
     * Binds the service with BIND_AUTO_CREATE and registers the GATT receiver with
     * LocalBroadcastManager; callback() undoes both. The bind result is only logged.
     */
    private static void initService() {
        Intent bindIntent = new Intent(context, UartService.class);
        boolean isSuccess = context.bindService(bindIntent, serviceConn, Context.BIND_AUTO_CREATE);
        logE(tag, "bindService.result=" + isSuccess);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, makeGattUpdateIntentFilter());
    }

    /**
     * Starts the scan-only LE scan and arms its first window.
     */
    private static void scan2() {
        blueAdapter.startLeScan(leScanCallback2);
        setTime2();
    }

    /**
     * Cancels any earlier timer before arming a new one-shot task. The task runs on the Timer
     * thread and, while scanCount is below 3 and nothing matched, re-arms another window;
     * otherwise it posts WHAT_STOP_SCAN back to the handler's thread. If any key is seen, the scan
     * stops at the next expiry.
     */
    private static void setTime2() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }

        scanTimer = new Timer();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                if (scanCount++ < 3 && (listScan2 == null || listScan2.isEmpty())) {
                    setTime2();
                } else {
                    handler.sendEmptyMessage(WHAT_STOP_SCAN);
                }
            }
        };
        scanTimer.schedule(scanTask, SCAN_TIME);
    }

    /**
     * Starts the open-flow LE scan and arms its first window.
     */
    private static void scan() {
        blueAdapter.startLeScan(leScanCallback);
        setTime();
    }


    /**
     * Works like setTime2 but watches listScan; with a single candidate key, leScanCallback may
     * cancel this timer early.
     */
    private static void setTime() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }

        scanTimer = new Timer();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                if (scanCount++ < 3 && (listScan == null || listScan.isEmpty())) {
                    setTime();
                } else {
                    handler.sendEmptyMessage(WHAT_STOP_SCAN);
                }
            }
        };
        scanTimer.schedule(scanTask, SCAN_TIME);
    }

    /**
     * Sorts strongest signal first: compare returns rhs minus lhs, so -50 dBm comes before -70
     * (compare(-70, -50) = 20). An empty list is still reported, without delay.
     */
    private static void onStopScan2() {
        if (!listScan2.isEmpty()) {
            Collections.sort(listScan2, new Comparator<BlueKey>() {
                @Override
                public int compare(BlueKey lhs, BlueKey rhs) {
                    return rhs.rssi - lhs.rssi;
                }
            });
        }
        handler.sendEmptyMessage(WHAT_CALLBACK);
    }

    /**
     * If nothing matched, ends with resultCode 0 and idKey null. Otherwise it picks the strongest
     * key, arms the work timeout and posts WHAT_CONNECT.
     */
    private static void onStopScan() {
        if (listScan.isEmpty()) {
            handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
        } else {
            Collections.sort(listScan, new Comparator<BlueKey>() {
                @Override
                public int compare(BlueKey lhs, BlueKey rhs) {
                    return rhs.rssi - lhs.rssi;
                }
            });
            idKey = listScan.get(0);
            // Bounds the rest of the run to WORK_TIME; prepareToCallback and callback cancel it so
            // it does not post a second callback.
            workTimer = new Timer();
            workTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
                }
            };
            workTimer.schedule(workTask, WORK_TIME);

            logE(tag, "----------------");

            handler.sendEmptyMessage(WHAT_CONNECT);
        }
    }

    /**
     * Keeps only devices whose name starts with the given prefix and has a non-empty address, then
     * takes the first scanList entry whose MAC matches ignoring case and whose rssiMin (0 means no
     * floor) the signal meets: with rssiMin -80, a reading of -85 is skipped. The caller's BlueKey
     * object itself goes into listScan2 with its rssi field written. Later sightings of the same
     * MAC update rssi, so each MAC appears once.
     */
    private static void initScanCallback2() {
        leScanCallback2 = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String deviceName = device.getName();
                String address = device.getAddress();

                if (TextUtils.isEmpty(deviceName) || !deviceName.startsWith("KDBLOCK") || TextUtils.isEmpty(address)) {
                    return;
                }

                BlueKey key = null;
                for (BlueKey each : scanList) {
                    if (each == null) {
                        continue;
                    }

                    if (!address.equalsIgnoreCase(each.mac)) {
                        continue;
                    }

                    if (each.rssiMin != 0 && rssi < each.rssiMin) {
                        continue;
                    }

                    key = each;
                    break;
                }

                if (key == null) {
                    return;
                }

                BlueKey listKey = null;
                for (BlueKey each : listScan2) {
                    if (each == null) {
                        continue;
                    }

                    if (key.mac.equalsIgnoreCase(each.mac)) {
                        listKey = each;
                        break;
                    }
                }

                if (listKey == null) {
                    key.rssi = rssi;
                    listScan2.add(key);
                } else {
                    listKey.rssi = rssi;
                }
            }
        };
    }

    /**
     * Same filtering and de-duplication as initScanCallback2, but against list, and results go
     * into listScan.
     */
    private static void initScanCallback() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String deviceName = device.getName();
                String address = device.getAddress();

                if (TextUtils.isEmpty(deviceName) || !deviceName.startsWith("KDBLOCK") || TextUtils.isEmpty(address)) {
                    return;
                }

                BlueKey key = null;
                for (BlueKey each : list) {
                    if (each == null) {
                        continue;
                    }

                    if (!address.equalsIgnoreCase(each.mac)) {
                        continue;
                    }

                    if (each.rssiMin != 0 && rssi < each.rssiMin) {
                        continue;
                    }

                    key = each;
                    break;
                }

                if (key == null) {
                    return;
                }

                BlueKey listKey = null;
                for (BlueKey each : listScan) {
                    if (each == null) {
                        continue;
                    }

                    if (key.mac.equalsIgnoreCase(each.mac)) {
                        listKey = each;
                        break;
                    }
                }

                if (listKey == null) {
                    key.rssi = rssi;
                    listScan.add(key);
                } else {
                    listKey.rssi = rssi;
                }

                // With exactly one candidate key, its first sighting ends scanning at once. The
                // window timer is cancelled so an expiry does not post a second stop, then
                // WHAT_STOP_SCAN is posted directly.
                if (list.size() == 1 && listKey == null) {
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
            }
        };
    }

    //不开门扫描
    private static void initHandler2() {
        // If stopping or sorting throws, the scan-only flow still posts WHAT_CALLBACK, so the
        // caller still gets onResult.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }

                switch (msg.what) {
                    case WHAT_START_SCAN:
                        scan2();
                        break;
                    case WHAT_STOP_SCAN:
                        try {
                            blueAdapter.stopLeScan(leScanCallback2);
                            onStopScan2();
                        } catch (Exception e) {
                            handler.sendEmptyMessage(WHAT_CALLBACK);
                        }
                        break;
                    case WHAT_CALLBACK:
                        callback2();
                        break;
                }
            }
        };
    }

    //开门扫描
    private static void initHandler() {
        // An exception while stopping the scan ends the run through prepareToCallback. WHAT_SEND
        // is dropped once hasCallback is set, so nothing is written after teardown.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }

                switch (msg.what) {
                    case WHAT_START_SCAN:
                        BrateTix.working = true;
                        scan();
                        break;
                    case WHAT_STOP_SCAN:
                        try {
                            blueAdapter.stopLeScan(leScanCallback);
                            onStopScan();
                        } catch (Exception e) {
                            prepareToCallback();
                        }
                        break;
                    case WHAT_CONNECT:
                        connect();
                        break;
                    case WHAT_SEND:
                        if (hasCallback) {
                            break;
                        }

                        open();
                        break;
                    case WHAT_DISCONNECT:
                        disConnect();
                        break;
                    case WHAT_CALLBACK:
                        callback();
                        break;
                }
            }
        };
    }

    /**
     * Returns without writing when companyCode is empty or code equals "00000000"; resultCode then
     * stays 0 until the work timer ends the run. An empty bluePwd is replaced by "00000000". A
     * write happens only if companyCode is 1–15 digits and bluePwd is 1–30 letters or digits. The
     * code field is added only if it is 1–15 digits, e.g. companyCode "123", bluePwd "ab1", code
     * "45" gives "[KDB;VerifyPWD;123;ab1;45;End]".
     */
    private static void open() {
        if (TextUtils.isEmpty(idKey.companyCode) || "00000000".equals(idKey.code)) {
            return;
        }

        if (TextUtils.isEmpty(idKey.bluePwd)) {
            idKey.bluePwd = "00000000";
        }

        if (isDigit(idKey.companyCode, 15) && isDigitOrLetter(idKey.bluePwd, 30)) {
            String sendStr = "[KDB;VerifyPWD;" + idKey.companyCode + ";" + idKey.bluePwd + ";";
            if (isDigit(idKey.code, 15)) {
                sendStr += idKey.code + ";";
            }
            sendStr += "End]";
            send(sendStr);
        }
    }

    /**
     * Splits the command into 20-character pieces: a 30-character string becomes 20 + 10, 20
     * characters stay one piece (length below 21), and 21 become 20 + 1. It hands the whole list
     * to the service in one call. resultCode 3 records that a write was issued; a later reply
     * overrides it.
     */
    private static void send(String sendContent) {
        List<String> strList = new ArrayList<>();
        String curStr = sendContent;
        while (curStr.length() > 0) {
            if (curStr.length() < 21) {
                strList.add(curStr);
                curStr = "";
            } else {
                strList.add(curStr.substring(0, 20));
                curStr = curStr.substring(20);
            }
        }

        if (service != null) {
            service.writeRXCharacteristic(strList);
            resultCode = 3;
        } else {
            prepareToCallback();
        }
    }

    /**
     * Cancels the work timeout so it cannot post a second WHAT_CALLBACK, then ends the run after
     * 200 ms. Duplicate callbacks that still arrive are dropped by the hasCallback check.
     */
    private static void prepareToCallback() {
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
     * True only for 1 to maxLen characters that all pass Character.isDigit, which also accepts
     * non-ASCII Unicode digits.
     */
    private static boolean isDigit(String code, int maxLen) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }

        if (code.length() > maxLen) {
            return false;
        }

        for (int i = 0; i < code.length(); i++) {
            if (Character.isDigit(code.charAt(i)) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * The empty check matters because the pattern uses *, which would match an empty string; the
     * pattern is compiled on each call.
     */
    private static boolean isDigitOrLetter(String code, int maxLen) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }

        if (code.length() > maxLen) {
            return false;
        }

        Pattern pattern = Pattern.compile("[A-Za-z0-9]*");
        if (!pattern.matcher(code).matches()) {
            return false;
        }

        return true;
    }

    /**
     * Asks the service to connect to the chosen MAC. The outcome arrives later as GATT broadcasts;
     * with no service the run ends.
     */
    private static void connect() {
        if (service != null) {
            service.connect(idKey.mac);
        } else {
            prepareToCallback();
        }
    }

    private static void disConnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    /**
     * The five actions the receiver handles; callback() unregisters the receiver registered with
     * this filter.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Queues the send only if services were already discovered; otherwise the discovery
            // broadcast queues it.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                isConnect = true;
                if (isFound) {
                    handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
                }
            }

            // A disconnect at any stage ends the run with the current resultCode.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                isConnect = false;
                handler.sendEmptyMessageDelayed(WHAT_CALLBACK, CALLBACK_DELAY);
            }

            // Notifications are enabled before the send so the reply arrives as
            // ACTION_DATA_AVAILABLE.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                isFound = true;
                if (service != null) {
                    service.enableTXNotification();
                    if (isConnect) {
                        handler.sendEmptyMessageDelayed(WHAT_SEND, SEND_DELAY);
                    }
                }
            }

            // The payload is decoded as GBK. Only replies starting with 100, 101 or 400 end the
            // run; any other reply is ignored, and the work timer ends the run instead.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

                int txValueInt[] = new int[txValue.length];
                String txValueIntStr = "";
                String txValueUnsignedIntStr = "";
                for (int i = 0; i < txValue.length; i++) {
                    txValueIntStr += txValue[i] + ",";
                    txValueUnsignedIntStr += (txValue[i] & 0xff) + ",";
                    txValueInt[i] = txValue[i] & 0xff;
                }
                try {
                    String resultStr = new String(txValue, "GBK");
                    logE("MainActivity", "resultStr = " + resultStr);

                    if (resultStr.startsWith("100")) {
                        resultCode = 1;
                        prepareToCallback();
                    } else if (resultStr.startsWith("101")) {
                        resultCode = 1;
                        prepareToCallback();
                    } else if (resultStr.startsWith("400")) {
                        resultCode = 2;
                        prepareToCallback();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The device lacks the needed service, so the run ends with the current resultCode.
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                prepareToCallback();
            }
        }
    };

    /**
     * Clears the busy flag first and then reports listScan2, sorted strongest first and possibly
     * empty.
     */
    private static void callback2() {
        BrateTix.working = false;
        scanCallback.onResult(listScan2);
    }

    /**
     * The hasCallback check keeps disconnect broadcasts, reply broadcasts and timers from
     * repeating this teardown or reporting twice.
     */
    private static void callback() {
        if (hasCallback) {
            return;
        }

        hasCallback = true;

        // Unregistering first stops later GATT broadcasts from this run reaching the receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(serviceConn);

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

        // idKey is null when nothing matched or the service failed. BrateTix.working is cleared
        // only after onresult returns, so calling open from inside onresult returns busy 1.
        callback.onresult(resultCode, idKey);
        BrateTix.working = false;
    }

    /**
     * Forwards to Logg.e.
     */
    public static void logE(String TAG, String content) {
        Logg.e(TAG, content);
    }
}
