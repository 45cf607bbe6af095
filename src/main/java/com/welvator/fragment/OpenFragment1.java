/*
 * Drives a door-opening screen: a clock, a Bluetooth scan-and-open path and a sound-key path run
 * through EldeDorInterface. onCreateView wires the views, starts shake detection and the static
 * clock timer, and calls getKeys 300 ms later; its reply is paired with EmployeeKeysInfo into
 * myBlueKeys and myAudioKeys and arms automatic sound opening. Shakes and buttons lead to
 * startBlueScan then openByBlue, or to openByAudioManual. startBlueScan refuses to start while
 * isOpeningByBlue or isOpeningByAudio is set, and a running Bluetooth attempt turns automatic
 * sound opening off until it ends. A successful open with a matched key is saved as an OpenLog,
 * uploaded, and may end in the percent dialog.
 */
package com.welvator.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.activity.GuestActivity;
import com.welvator.activity.MainActivityNew;
import com.welvator.activity.WebActivity;
import com.welvator.bean.EmplayeeKey;
import com.welvator.bean.GetEmployeeKeys_Result;
import com.welvator.bean.GetEmployeeKeys_Value;
import com.welvator.bean.MyAudioKey;
import com.welvator.bean.MyBlueKey;
import com.welvator.bean.Normal_Result;
import com.welvator.db.MyDB;
import com.welvator.db.OpenLog;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.GeneralPostTask;
import com.welvator.net.NetConst;
import com.bratetix.n.NetUtils;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.bratetix.u.DataShared;
import com.bratetix.u.Logg;
import com.welvator.util.DeviceUtil;
import com.welvator.util.ShakeUtil;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;
import com.eldedor.api.AudioKey;
import com.eldedor.api.EldeDorInterface;
import com.eldedor.api.InitCallback;
import com.eldedor.api.OpenCallback;
import com.bratetix.api.BrateTixOpen2Interface;
import com.bratetix.api.BrateTixScanInterface;
import com.bratetix.api.ScanCallback;
import com.bratetix.bean.BlueKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Fragment behind the open screen; clicks on shakeImg, tempImg, keysImg, selectKeyT and clickImg
 * all arrive in onClick. The host context must implement OnFragmentInteractionListener or onAttach
 * throws.
 */
public class OpenFragment1 extends BaseFragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Created in initShake and started or stopped from onResume and onPause; its callback can
     * start a Bluetooth scan.
     */
    private ShakeUtil mShakeUtil;

    /**
     * Holds the current tone player; playMp3 releases it before replacing it, and onDestroy
     * releases the last one.
     */
    private MediaPlayer mMediaPlayer;



    /**
     * Period of the clock timer. setTime shows minutes only, so a 3000 ms tick lets the shown time
     * trail a new minute by about three seconds at most.
     */
    private static final int CLOCK_PERIOD = 3000;//循环间隔（毫秒）
    private GeneralGetTask getKeysTask;

    private AlertDialog alert;
    private ImageView portraitImg;
    private TextView percentT;
    private TextView lookT;
    private TextView cancelT;
    private GeneralGetTask getPercentTask;


    private static final int REQUEST_COARSE_LOCATION = 0;//定位权限请求码
    private ImageView shakeImg;

    /**
     * Bluetooth keys paired with their EmployeeKeysInfo entry by createMyBlueKeys.
     * createMyBlueKeysScanned looks scanned keys up in this list, so it has to be built before a
     * scan result arrives.
     */
    private List<MyBlueKey> myBlueKeys;

    //刷新时间的计时器
    private static Timer timeTimer;
    /**
     * Static, so one clock timer exists for the class rather than per instance; setOpenTimer and
     * the onDestroy of any instance cancel it.
     */
    private static TimerTask timeTask;

    public TextView selectKeyT;
    /**
     * Last key set the server returned with code "1". null means no keys: shake and the Bluetooth
     * button then refuse to scan. refresh and a code "0" reply clear it.
     */
    public GetEmployeeKeys_Value keys;
    private ImageView keysImg;
    private ListView selectBlueKeyLV;
    private ListView selectAudioKeyLV;

    public TextView companyNameT;

    private DataShared shared;
    private ImageView clickImg;
    private AlertDialog alertSelectAudioKey;

    private ImageView tempImg;


    /**
     * Set in onCreate and cleared in onDestroy, so it refers to a live instance or is null.
     */
    public static OpenFragment1 instance;

    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//音频录制格式
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;//录音声道
    private static int sampleRateInHz = 44100;//录音采样率
    private int audioSource = MediaRecorder.AudioSource.MIC;//从麦克风取样

    /**
     * Overwritten by every checkRecordPermission call with the minimum buffer size for the three
     * audio settings above.
     */
    private int bufferSize = 0;//缓存数据
    private TextView timeT;
    private TextView dateT;

    /**
     * Matches ACTION_STATE_CHANGED, the one action the receiver below checks.
     */
    private IntentFilter connectedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                //蓝牙启动关闭监听
                if (BluetoothAdapter.STATE_ON == (BluetoothAdapter.getDefaultAdapter().getState())) {
                    shakeImg.setImageResource(R.drawable.lanya_btn_normal);
                } else if (BluetoothAdapter.STATE_OFF == (BluetoothAdapter.getDefaultAdapter().getState())) {
                    shakeImg.setImageResource(R.drawable.lanya_btn_closed);
                }
            }
        }
    };
    public ImageView bgImg;


    public static OpenFragment newInstance(String param1, String param2) {
        OpenFragment fragment = new OpenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        //初始化声纹识别
        EldeDorInterface.init(1, context, new InitCallback() {
            @Override
            public void onResult(Boolean result) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the static self-reference, stops the static clock timer shared by all
        // instances and releases the tone's player.
        instance = null;
        clearOpenTimer();
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onCreateView: one registration per created view,
        // one removal per destroyed view.
        getActivity().unregisterReceiver(stateChangeReceiver);
        super.onDestroyView();
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters and the fragment
        // manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_open, container, false);
        bgImg = findChildView(rootView, R.id.open_bg_Img);
        changeBgImg();
        shakeImg = findChildView(rootView, R.id.open_shake_Img);
        shakeImg.setOnClickListener(this);
        tempImg = findChildView(rootView, R.id.open_temp_Img);
        tempImg.setOnClickListener(this);
        keysImg = findChildView(rootView, R.id.open_keys_Img);
        keysImg.setOnClickListener(this);
        timeT = findChildView(rootView, R.id.open_time_T);
        dateT = findChildView(rootView, R.id.open_date_T);
        companyNameT = findChildView(rootView, R.id.open_companyName_T);
        selectKeyT = findChildView(rootView, R.id.open_selectKey_Btn);
        selectKeyT.setOnClickListener(this);
        clickImg = findChildView(rootView, R.id.open_click_Img);
        clickImg.setOnClickListener(this);
        // companyInfo may be unset here; then the layout's default text stays in companyNameT.
        if (Staticc.companyInfo != null) {
            companyNameT.setText(Staticc.companyInfo.CompanyName);

        }
        initShake();
        // Handler() binds to the calling main thread's looper, so getKeys runs on the UI thread
        // 300 ms later. getKeys returns at once when companyInfo is null, and nothing retries it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getKeys();

            }
        }, 300);
        setOpenTimer();
        // Only the enabled case is corrected here; with the adapter off or absent the icon keeps
        // the layout default.
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            shakeImg.setImageResource(R.drawable.lanya_btn_normal);//纠正蓝牙状态图片
        }
        // Registered on the host activity so the Bluetooth button icon follows adapter on/off
        // changes, until onDestroyView unregisters it. Intermediate turning-on and turning-off
        // states leave the icon unchanged.
        getActivity().registerReceiver(stateChangeReceiver, connectedFilter);
        return rootView;
    }

    /**
     * timeTimer and timeTask are static. A second call cancels the earlier timer before replacing
     * it.
     */
    private void setOpenTimer() {
        clearOpenTimer();
        timeTimer = new Timer();
        timeTask = new TimerTask() {
            @Override
            public void run() {
                // With MainActivityNew.instance null the tick is dropped and the next one comes
                // CLOCK_PERIOD later. The context check skips updates once the fragment has no
                // context.
                if (MainActivityNew.instance != null) {
                    MainActivityNew.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {//刷新ui
                            if (context != null) {
                                setTime();
                            }
                        }
                    });
                }

            }
        };
        // First tick after 1 s, then every CLOCK_PERIOD (3000 ms). TimerTask runs on a background thread,
        // so the UI update is posted through the activity.
        timeTimer.schedule(timeTask, 1000, CLOCK_PERIOD);
    }

    /**
     * Does nothing for fields already null; otherwise cancels and clears both. A cancelled Timer
     * cannot schedule again, so setOpenTimer always builds a fresh one after calling this.
     */
    private static void clearOpenTimer() {
        if (timeTimer != null) {
            timeTimer.cancel();
            timeTimer = null;
        }
        if (timeTask != null) {
            timeTask.cancel();
            timeTask = null;
        }
    }

    /**
     * Formats once with "MMddHHmmEEEE" and slices fixed positions: 0-2 month, 2-4 day, 4-6 hour,
     * 6-8 minute, the rest weekday. Month "03" and day "05" pass through parseInt and become "3"
     * and "5"; hour "09" and minute "07" keep their zeros and show "09:07". The weekday name and
     * its length come from the default locale. Any exception leaves the previous text in place.
     */
    private void setTime() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMddHHmmEEEE");
            String str = format.format(new Date());
            String month = String.valueOf(Integer.parseInt(str.substring(0, 2)));
            String day = String.valueOf(Integer.parseInt(str.substring(2, 4)));
            String hour = str.substring(4, 6);
            String min = str.substring(6, 8);
            String week = str.substring(8);
            timeT.setText(hour + ":" + min);
            dateT.setText(month + "月" + day + "日" + " " + week);
        } catch (Exception e) {

        }

    }

    /**
     * Binds CompanyImage through the xUtils image loader when it is non-empty, else the default
     * drawable; an exception, for example with bgImg not yet set, is printed and the view keeps
     * its old image.
     */
    public void changeBgImg() {
        try {
            if (Staticc.companyInfo != null && !TextUtils.isEmpty(Staticc.companyInfo.CompanyImage)) {
                x.image().bind(bgImg, Staticc.companyInfo.CompanyImage);
            } else {
                bgImg.setImageResource(R.drawable.kaimen_bg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops every key list and both selections before refetching, so until the reply arrives the
     * buttons report no keys. If getKeys returns early on a null companyInfo, the state stays
     * cleared.
     */
    public void refresh() {
        keys = null;
        myBlueKeys = null;
        myBlueKeysScanned = null;
        myBlueKeyToOpen = null;
        myAudioKeys = null;
        myAudioKeyToOpen=null;
        getKeys();
    }

    /**
     * 摇一摇事件
     */
    private void initShake() {
        // Uses the fragment's context, so it has to run after attach; onCreateView calls it once
        // per created view.
        mShakeUtil = new ShakeUtil(context);
        mShakeUtil.setOnShakeListener(new ShakeUtil.OnShakeListener() {
            @Override
            public void onShake() {
                if (keys == null || keys.BlueKeys == null || keys.BlueKeys.isEmpty())
                    Toastt.shortToast(context, "您还没有蓝牙钥匙");
                else {
                    // Any showing popTip, including refresh, scanning, opening and error popups,
                    // makes the shake do nothing.
                    if (popTip == null || !popTip.isShowing()) {
                        startBlueScan();
                    }
                }
            }
        });
    }

    /**
     * Unchecked generic cast: the target type is inferred from the assignment, so a view id of the
     * wrong type fails with ClassCastException at the caller.
     */
    private <T> T findChildView(View rootView, int id) {
        return (T) rootView.findViewById(id);
    }

    private boolean recordPermission = false;

    @Override
    public void onResume() {
        // checkRecordPermission opens the microphone to probe access. On the first resume, if that
        // probe succeeded, it runs once more and the second result is kept; hasCheck then stays
        // true for this instance.
        recordPermission = checkRecordPermission();
        if (recordPermission && !hasCheck) {
            recordPermission = checkRecordPermission();
        }
        hasCheck = true;

        if (!recordPermission) {
            Toastt.longToast(context, "请在 设置-应用-百强通 中开启麦克风权限，以正常使用声纹开门功能");
        }
        // The probe has already stopped and released its AudioRecord in its finally block before
        // the library starts recording here.
        EldeDorInterface.startRecord(getActivity());
        if (mShakeUtil != null) {
            mShakeUtil.start();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the recording and any sending begun by startRecord or the open calls, and halts
        // shake detection, mirroring onResume.
        EldeDorInterface.stopRecord();
        EldeDorInterface.stopSend();
        if (mShakeUtil != null) {
            mShakeUtil.stop();
        }


        super.onPause();
    }

    /**
     * Returns true below API 23 without asking. From API 23 it requests ACCESS_COARSE_LOCATION
     * under REQUEST_COARSE_LOCATION in both branches and returns whether it was already granted;
     * the not-granted branch also shows a toast.
     */
    private boolean checkLocationPermission() {//android6及以上定位权限需要考虑
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);//获取系统权限检测结果
            Logg.e("open", Build.VERSION.SDK_INT + "，checkCallPhonePermission=" + locationPermission);
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {//已授权
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                return true;
            } else {//没有权限申请权限
                Toastt.shortToast(context, "请先允许定位权限");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                return false;
            }
        }
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host as mListener; a host that does not implement
        // OnFragmentInteractionListener makes attaching throw RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private List<MyAudioKey> myAudioKeys;

    /**
     * 获取全部钥匙，包括蓝牙和声纹
     */
    private void getKeys() {
        // Needs Staticc.companyInfo and Staticc.account; without companyInfo no request is made
        // and existing keys stay as they are.
        if (Staticc.companyInfo == null) return;
        // A new callback per request. onPost compares itself with getKeysCallback, so when getKeys
        // runs again before a reply arrives, the earlier reply is ignored.
        getKeysCallback = new TaskCallBack() {
            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPre() {
                showPopTip(shakeImg, R.layout.poptip_pro, "正在刷新钥匙", false);
            }

            @Override
            public void onPost(Object data, String msg) {
                if (context == null) return;
                // If the refresh popup is gone, for instance hidden by another path, the reply is
                // dropped entirely and keys keep their previous value.
                if (popTip == null || !popTip.isShowing()) return;
                if (getKeysCallback != this) return;
                hidePopTip();
                if (data == null) {
                    showPopTip(shakeImg, R.layout.poptip_error, "网络错误", true);
                } else {
                    GetEmployeeKeys_Result result = (GetEmployeeKeys_Result) data;
                    // Code "1" with a Value replaces keys, rebuilds both paired lists,
                    // re-registers the automatic sound callback and enables it. Code "1" with a
                    // null Value shows an error popup and leaves keys untouched.
                    if ("1".equals(result.Code)) {
                        GetEmployeeKeys_Value value = result.Value;
                        if (value == null)
                            showPopTip(shakeImg, R.layout.poptip_error, "服务器正在维护", true);
                        else {
                            keys = value;
                            createMyBlueKeys();
                            createMyAudioKeys();
                            setAutoOpenByAudio();
                            EldeDorInterface.enableAutoOpen(true);
                        }
                    } else if ("0".equals(result.Code)) {//空
                        Toastt.shortToast(context, "您还没有钥匙");
                        keys = null;
                        createMyBlueKeys();
                        createMyAudioKeys();
                        setAutoOpenByAudio();
                        EldeDorInterface.enableAutoOpen(false);
                    } else
                        showPopTip(shakeImg, R.layout.poptip_error, result.Message, true);
                }

            }
        };
        // Path shape: ServerIP + "/KeyService/http/GetEmployeeKeys/" + AppKey + "/" + LoginID,
        // with both values inserted as they are.
        String url = NetConst.ServerIP + "/KeyService/http/GetEmployeeKeys/" + Staticc.companyInfo.AppKey + "/" + Staticc.account.LoginID;
        getKeysTask = new GeneralGetTask(null, null, context, null, url, "", GetEmployeeKeys_Result.class, getKeysCallback);
        getKeysTask.execute();
    }

    /**
     * 缓存获取到的key列表
     *
     * @param keys 列表json
     */
    private void cacheKeys(String keys) {
        // Stores the key JSON under "keys" in DataShared, creating the helper on first use;
        // getCachedKeys reads the same entry.
        if (shared == null)
            shared = new DataShared(context);
        shared.writeStr("keys", keys);
    }

    /**
     * 获取之前缓存的key列表
     */
    private void getCachedKeys() {
        // An empty entry or a parse giving null leaves keys unchanged. Otherwise expired entries
        // are dropped first, then the paired lists and auto-open are rebuilt as after a code "1"
        // reply.
        if (shared == null)
            shared = new DataShared(context);
        String json = shared.readStr("keys");
        if (TextUtils.isEmpty(json)) return;
        keys = JSON.parseObject(json, GetEmployeeKeys_Value.class);
        if (keys == null) return;
        delOutOfDate();
        createMyBlueKeys();
        createMyAudioKeys();
        setAutoOpenByAudio();
        EldeDorInterface.enableAutoOpen(true);
    }

    /**
     * 删除过期keys
     */
    private void delOutOfDate() {
        // now is in seconds. AudioKey and BlueKey endTime are compared as numeric seconds: with
        // now 2000, endTime "1000" is removed and "3000" kept; an empty endTime never expires, and
        // a non-numeric one throws NumberFormatException out of the method. EmployeeKeysInfo
        // EndTime is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone; a parse failure is
        // printed and the entry kept.
        boolean changed = false;
        long now = System.currentTimeMillis() / 1000;
        if (keys.AudioKeys != null && !keys.AudioKeys.isEmpty()) {
            // Removals are collected and applied after the loop, since removing inside a for-each
            // over the same list throws ConcurrentModificationException.
            List<AudioKey> remove = new ArrayList<>();
            for (AudioKey each : keys.AudioKeys) {
                if (!TextUtils.isEmpty(each.endTime) && Long.parseLong(each.endTime) < now) {
                    remove.add(each);
                    changed = true;
                }
            }
            if (!remove.isEmpty())
                keys.AudioKeys.removeAll(remove);
        }
        if (keys.BlueKeys != null && !keys.BlueKeys.isEmpty()) {
            List<BlueKey> remove = new ArrayList<>();
            for (BlueKey each : keys.BlueKeys) {
                if (!TextUtils.isEmpty(each.endTime) && Long.parseLong(each.endTime) < now) {
                    remove.add(each);
                    changed = true;
                }
            }
            if (!remove.isEmpty())
                keys.BlueKeys.removeAll(remove);
        }
        if (keys.EmployeeKeysInfo != null && !keys.EmployeeKeysInfo.isEmpty()) {
            List<EmplayeeKey> remove = new ArrayList<>();
            for (EmplayeeKey each : keys.EmployeeKeysInfo) {
                if (!TextUtils.isEmpty(each.EndTime)) {
                    try {
                        if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(each.EndTime).getTime() / 1000 < now) {
                            remove.add(each);
                            changed = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
            if (!remove.isEmpty())
                keys.EmployeeKeysInfo.removeAll(remove);
        }
        // The cache is rewritten only when at least one entry was removed.
        if (changed)
            cacheKeys(JSON.toJSONString(keys));
    }

    /**
     * 二合一key
     */
    private void createMyBlueKeys() {
        // Replaces myBlueKeys with a new list even when there are no keys, so later lookups see an
        // empty list instead of null. Each BlueKey with a mac is paired with the first
        // EmployeeKeysInfo entry whose DeviceId equals it ignoring case, e.g. mac "ab:01" matches
        // "AB:01"; keys with no mac or no match are left out. EmployeeKeysInfo must be non-null
        // once a BlueKey has a mac, or the inner loop throws NullPointerException.
        myBlueKeys = new ArrayList<>();
        if (keys == null || keys.BlueKeys == null || keys.BlueKeys.isEmpty())
            return;
        for (BlueKey each : keys.BlueKeys) {
            if (!TextUtils.isEmpty(each.mac)) {
                for (EmplayeeKey key : keys.EmployeeKeysInfo) {
                    if (each.mac.equalsIgnoreCase(key.DeviceId)) {
                        myBlueKeys.add(new MyBlueKey(each, key));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 二合一audio key
     */
    private void createMyAudioKeys() {
        // Same pairing as createMyBlueKeys, keyed on AudioKey.deviceId; unmatched audio keys are
        // left out of myAudioKeys but stay in keys.AudioKeys.
        myAudioKeys = new ArrayList<>();
        if (keys == null || keys.AudioKeys == null || keys.AudioKeys.isEmpty())
            return;
        for (AudioKey each : keys.AudioKeys) {
            if (!TextUtils.isEmpty(each.deviceId)) {
                for (EmplayeeKey key : keys.EmployeeKeysInfo) {
                    if (each.deviceId.equalsIgnoreCase(key.DeviceId)) {
                        myAudioKeys.add(new MyAudioKey(each, key));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set in the onStart of both sound callbacks and cleared in their onResult; startBlueScan
     * refuses to start while it is true.
     */
    private boolean isOpeningByAudio;//是否正在声纹开门

    /**
     * 设置声纹开门回调
     */
    private void setAutoOpenByAudio() {
        // Without audio keys the library gets a null list and a null callback. Otherwise it
        // receives the raw keys.AudioKeys, including ones that did not pair into myAudioKeys;
        // showAudioResult then finds no pair for such a key and shows the end toast.
        if (keys == null || keys.AudioKeys == null || keys.AudioKeys.isEmpty())
            EldeDorInterface.setAutoOpen(getActivity(), null, 6, null);
        else {
            EldeDorInterface.setAutoOpen(getActivity(), keys.AudioKeys, 6, new OpenCallback() {
                @Override
                public void onStart() {
                    isOpeningByAudio = true;
                    showPopTip(shakeImg, R.layout.poptip_pro, "正在开门", false);
                }

                @Override
                public void onResult(int audioKeyIndex, AudioKey audioKey, int openState, int delay) {
                    isOpeningByAudio = false;
                    hidePopTip();
                    showAudioResult(audioKey, openState);
                }
            });
        }

    }

    /**
     * openState 1 is the success path; 3, 4, 5 and 6 map to toasts; any other value shows nothing.
     * The pair is found by deviceId with case-sensitive equals, unlike the ignore-case pairing
     * elsewhere. An exception during the search, such as a null myAudioKeys or audioKeyOpen, is
     * swallowed and treated as no match, giving the end toast.
     */
    private void showAudioResult(AudioKey audioKeyOpen, int openState) {//查找与开门声纹钥匙对应的本地钥匙
        String msg = "";
        switch (openState) {
            case 1:
                MyAudioKey key = null;
                try {
                    for (MyAudioKey audioKey : myAudioKeys) {
                        if (audioKey.audioKey.deviceId.equals(audioKeyOpen.deviceId)) {
                            key = audioKey;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                if (key == null)
                    Toastt.shortToast(context, "开门结束");
                else {
                    // OpenMode "2" marks a sound open and OpenResult is fixed at "1". The log is
                    // saved, then read back by its second-resolution OpenTime to get the stored
                    // row with its id; two logs in the same second return the first match.
                    // OpenTime is blanked before upload. Any failure in save, lookup or field
                    // write falls back to uploading the in-memory log; uploadLog deletes a row
                    // only when log.id is non-zero.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String curTime = format.format(new Date());
                    OpenLog log = new OpenLog();
                    log.EmployeeKeyId = key.emplayeeKey.EmployeeKeyId;
                    log.DeviceId = key.emplayeeKey.DeviceId;
                    log.EmployeeId = key.emplayeeKey.EmployeeId;
                    log.OpenMode = "2";
                    log.OpenResult = "1";
                    log.OpenTime = curTime;
                    try {
                        MyDB.getDB().save(log);
                        OpenLog savedLog = MyDB.getDB().selector(OpenLog.class).where("OpenTime", "=", curTime).findFirst();
                        savedLog.OpenTime = "";
                        uploadLog(savedLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.OpenTime = "";
                        uploadLog(log);
                    }
                    // Makes the opened key the manual selection so clickImg reuses it, then shows
                    // the success popup with the key name.
                    changeAudioKeyAfterOpen(audioKeyOpen.deviceId);
                    showPopTip(shakeImg,R.layout.poptip_opensuccess,key.emplayeeKey.Name,true);
                }
                break;
            case 3:
                msg += "请移除耳机";
                break;
            case 4:
                msg += "扬声器初始化失败";
                break;
            case 5:
                msg += "钥匙已过期";
                break;
            case 6:
                msg += "开门已停止";
                break;
        }
        // The failure toast is posted through the activity's UI thread.
        if (!TextUtils.isEmpty(msg)) {
            final String msgF = msg;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toastt.shortToast(context, msgF);
                }
            });
        }
    }

    /**
     * Selects the first paired audio key whose DeviceId equals deviceIdOpen ignoring case and
     * shows its name; no match leaves the selection as it was. Also called after a Bluetooth open,
     * so an audio key on the same device becomes selected. Expects myAudioKeys to be non-null.
     */
    private void changeAudioKeyAfterOpen(String deviceIdOpen) {
        for (MyAudioKey audioKey : myAudioKeys) {
            if (!TextUtils.isEmpty(deviceIdOpen) && deviceIdOpen.equalsIgnoreCase(audioKey.emplayeeKey.DeviceId)) {
                myAudioKeyToOpen = audioKey;
                selectKeyT.setText(audioKey.emplayeeKey.Name);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The Bluetooth button needs BlueKeys; the key icon and key label open the chooser;
        // clickImg starts a manual sound open with the current selection; tempImg opens
        // GuestActivity.
        switch (v.getId()) {
            case R.id.open_shake_Img:
                if (keys == null || keys.BlueKeys == null || keys.BlueKeys.isEmpty())
                    Toastt.shortToast(context, "您还没有蓝牙钥匙");
                else
                    startBlueScan();
                break;
            case R.id.open_keys_Img:
            case R.id.open_selectKey_Btn:
                if (myAudioKeys == null || myAudioKeys.isEmpty())
                    Toastt.shortToast(context, "您还没有声纹钥匙");
                else
                    selectAudioKey();
                break;
            case R.id.open_click_Img:
                if (myAudioKeys == null || myAudioKeys.isEmpty())
                    Toastt.shortToast(context, "您还没有声纹钥匙");
                else
                    openByAudioManual();
                break;
            case R.id.open_temp_Img:
                startActivity(new Intent(context, GuestActivity.class));
                break;
        }
    }

    /**
     * Set when a scan starts with return value 1, and cleared when the scan finds nothing, when
     * the chooser closes without a choice, or when the open callback fires.
     */
    private boolean isOpeningByBlue;//是否正在蓝牙开门

    /**
     * 播放提示音
     *
     * @param resId 声音raw资源id
     */
    private void playMp3(int resId) {
        // Stops, resets and releases the previous player before creating the next one, so tones
        // don't overlap.
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        try {
            // create returns null when the resource cannot be prepared; the following call then
            // throws, the catch prints it and mMediaPlayer is left null.
            mMediaPlayer = MediaPlayer.create(context, resId);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });
            // create() hands back a player that is already prepared: start it now
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private MyBlueKey myBlueKeyToOpen;

    /**
     * 开始蓝牙扫描
     */
    private void startBlueScan() {
        // Guards run in order: network, no open in progress, adapter present, adapter enabled. A
        // disabled adapter launches the system enable request and returns, so the user has to
        // trigger the scan again afterwards.
        if (!NetUtils.isNetUsable(context)) {
            Toastt.shortToast(context, "请先连接网络");
            return;
        }
        if (isOpeningByBlue || isOpeningByAudio)
            return;
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toastt.shortToast(context, "您的设备不支持蓝牙");
            return;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {100, 100} with repeat -1: wait 100 ms, vibrate 100 ms, no repeat.
        vib.vibrate(new long[]{100, 100}, -1);
        playMp3(R.raw.blue_start);
        // Clears the previous result and choice so the chooser's dismiss listener and openByBlue
        // see only this scan's state.
        myBlueKeysScanned = null;
        myBlueKeyToOpen = null;
        // scan is given every BlueKey and reports matches through onResult. A return of 1 shows
        // the scanning popup, sets isOpeningByBlue and disables automatic sound opening; other
        // return values leave all of that unchanged.
        if (BrateTixScanInterface.scan(context, keys.BlueKeys, new ScanCallback() {
            @Override
            public void onResult(List<BlueKey> blueKeysScanned) {
                // Both no-match branches undo what the return-1 branch set: popup hidden, flag
                // cleared, auto-open re-enabled. Raw results that pair with no entry in myBlueKeys
                // count as no match.
                if (blueKeysScanned == null || blueKeysScanned.isEmpty()) {
                    Toastt.shortToast(context, "未扫描到匹配的设备");
                    hidePopTip();
                    isOpeningByBlue = false;
                    EldeDorInterface.enableAutoOpen(true);
                    return;
                }
                createMyBlueKeysScanned(blueKeysScanned);
                if (myBlueKeysScanned.size() == 0) {
                    Toastt.shortToast(context, "未扫描到匹配的设备。");
                    hidePopTip();
                    isOpeningByBlue = false;
                    EldeDorInterface.enableAutoOpen(true);
                } else if (myBlueKeysScanned.size() == 1) {
                    popTipMsgT.setText("正在开门");
                    myBlueKeyToOpen = myBlueKeysScanned.get(0);
                    openByBlue(false);
                } else {
                    hidePopTip();
                    selectBlueKey();

                }
            }
        }) == 1) {
            showPopTip(shakeImg, R.layout.poptip_pro, "正在扫描", false);
            isOpeningByBlue = true;
            EldeDorInterface.enableAutoOpen(false);
        }
    }

    private List<MyBlueKey> myBlueKeysScanned;

    /**
     * Maps each scanned BlueKey back to its paired MyBlueKey by mac ignoring case, in scan order;
     * a key scanned twice appears twice. Requires myBlueKeys to be non-null.
     */
    private void createMyBlueKeysScanned(List<BlueKey> blueKeysScanned) {
        myBlueKeysScanned = new ArrayList<>();
        if (blueKeysScanned == null || blueKeysScanned.isEmpty())
            return;
        for (BlueKey each : blueKeysScanned) {
            if (!TextUtils.isEmpty(each.mac)) {
                for (MyBlueKey myBlueKey : myBlueKeys) {
                    if (each.mac.equalsIgnoreCase(myBlueKey.blueKey.mac)) {
                        myBlueKeysScanned.add(myBlueKey);
                        break;
                    }
                }
            }
        }
    }

    private AlertDialog alertSelectBlueKey;

    /**
     * The dialog is built once and reused; the adapter and item listener are replaced on every
     * call and read myBlueKeysScanned directly. Closing without a choice clears isOpeningByBlue
     * and re-enables auto-open; after a choice myBlueKeyToOpen is set, so the flag stays until the
     * open callback.
     */
    public void selectBlueKey() {
        if (alertSelectBlueKey == null) {
            View view = inflater.inflate(R.layout.alert_select, null);
            selectBlueKeyLV = (ListView) view.findViewById(R.id.alertSelect_lv);
            alertSelectBlueKey = new AlertDialog.Builder(context).setView(view).create();
            alertSelectBlueKey.setCanceledOnTouchOutside(true);
            alertSelectBlueKey.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (myBlueKeyToOpen == null) {
                        isOpeningByBlue = false;
                        EldeDorInterface.enableAutoOpen(true);
                    }

                }
            });
        }
        alertSelectBlueKey.show();
        selectBlueKeyLV.setAdapter(new BaseAdapter() {
            // Holder reused across getView calls; each row view keeps its own Tag through setTag.
            private Tag tag;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }
                // An index past the list, or a list cleared meanwhile, gives an empty row label.
                String name = "";
                try {
                    name = myBlueKeysScanned.get(position).emplayeeKey.Name;
                } catch (Exception e) {
                }
                tag.text.setText(name);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                if (myBlueKeysScanned == null)
                    return 0;
                return myBlueKeysScanned.size();
            }

            class Tag {
                TextView text;
            }
        });
        selectBlueKeyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The key is set and the open started before dismiss, so the dismiss listener sees
                // a non-null key and leaves isOpeningByBlue set.
                myBlueKeyToOpen = myBlueKeysScanned.get(position);
                openByBlue(true);
                alertSelectBlueKey.dismiss();
            }
        });
    }

    /**
     * 蓝牙开门
     */
    private void openByBlue(final boolean needShowPopTip) {
        // myBlueKeyToOpen must be non-null. The callback later resets the popup, flag and
        // auto-open, then reports the final state. The opening popup is shown when open returned 1
        // and needShowPopTip is true, as on the chooser path.
        int openState = BrateTixOpen2Interface.open(context, myBlueKeyToOpen.blueKey, new com.bratetix.api.OpenCallback() {
            @Override
            public void onResult(int state) {
                hidePopTip();
                isOpeningByBlue = false;
                EldeDorInterface.enableAutoOpen(true);
                showBlueResult(state);
            }
        });
        Logg.e("Main", "OpenState = " + openState);
        if (openState == 1 && needShowPopTip)
            showPopTip(shakeImg, R.layout.poptip_pro, "正在开门", false);
    }

    /**
     * State 1 shows the success popup, moves the sound selection to the same device, and logs with
     * OpenMode "1" and OpenResult "1"; the return skips the toast. States 3, 4 and 5 get specific
     * messages; other states reach the toast with an empty msg.
     */
    private void showBlueResult(int state) {
        String msg = "";
        switch (state) {
            case 1:
                showPopTip(shakeImg,R.layout.poptip_opensuccess,myBlueKeyToOpen.emplayeeKey.Name,true);
                changeAudioKeyAfterOpen(myBlueKeyToOpen.emplayeeKey.DeviceId);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String curTime = format.format(new Date());
                OpenLog log = new OpenLog();
                log.EmployeeKeyId = myBlueKeyToOpen.emplayeeKey.EmployeeKeyId;
                log.DeviceId = myBlueKeyToOpen.emplayeeKey.DeviceId;
                log.EmployeeId = myBlueKeyToOpen.emplayeeKey.EmployeeId;
                log.OpenMode = "1";
                log.OpenResult = String.valueOf(state);
                log.OpenTime = curTime;
                // Same save, read back by OpenTime and upload sequence as the sound path, with the
                // same fallback to the in-memory log.
                try {
                    MyDB.getDB().save(log);
                    OpenLog savedLog = MyDB.getDB().selector(OpenLog.class).where("OpenTime", "=", curTime).findFirst();
                    savedLog.OpenTime = "";
                    uploadLog(savedLog);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.OpenTime = "";
                    uploadLog(log);
                }
                return;
            case 3:
                msg += "连接设备失败";
                break;
            case 4:
                msg += "密码错误";
                break;
            case 5:
                msg += "开门超时";
                break;

        }
        Toastt.shortToast(context, msg);

    }

    /**
     * Highlights the key icon while the chooser is open; the dismiss listener restores it. As with
     * the Bluetooth chooser, the dialog is built once and the adapter replaced on each call.
     */
    public void selectAudioKey() {
        keysImg.setImageResource(R.drawable.yaoshichuan_btn_selected);
        if (alertSelectAudioKey == null) {
            View view = inflater.inflate(R.layout.alert_select, null);
            selectAudioKeyLV = (ListView) view.findViewById(R.id.alertSelect_lv);
            alertSelectAudioKey = new AlertDialog.Builder(context).setView(view).create();
            alertSelectAudioKey.setCanceledOnTouchOutside(true);
            alertSelectAudioKey.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    keysImg.setImageResource(R.drawable.yaoshichuan_btn_normal);
                }
            });
        }
        alertSelectAudioKey.show();
        selectAudioKeyLV.setAdapter(new BaseAdapter() {
            private Tag tag;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }
                String name = "";
                try {
                    name = myAudioKeys.get(position).emplayeeKey.Name;
                } catch (Exception e) {
                }
                tag.text.setText(name);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                if (myAudioKeys == null)
                    return 0;
                return myAudioKeys.size();
            }

            class Tag {
                TextView text;
            }
        });
        selectAudioKeyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a key stores the selection, updates the label, closes the dialog and
                // starts a manual open at once; openByAudioManual now finds a selection and does
                // not reopen the chooser.
                myAudioKeyToOpen = myAudioKeys.get(position);
                selectKeyT.setText(myAudioKeyToOpen.emplayeeKey.Name);
                alertSelectAudioKey.dismiss();
                openByAudioManual();
            }
        });
    }

    private MyAudioKey myAudioKeyToOpen;

    private void openByAudioManual() {
        // With no selection the chooser opens instead; picking a key there calls back into this
        // method.
        if (myAudioKeyToOpen == null) {
            selectAudioKey();
            return;
        }

        if (!NetUtils.isNetUsable(context)) {
            Toastt.shortToast(context, "请先连接网络");
            return;
        }
        // recordPermission is the value from the last onResume, so microphone access granted
        // elsewhere counts only after the fragment resumes again.
        if (!recordPermission) {
            new AlertDialog.Builder(context)
                    .setTitle("权限申请")
                    .setMessage("请在 设置-应用-百强通 中开启麦克风权限，以正常使用声纹开门功能")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }
        // Dismissing the popup by any route, including hidePopTip in onResult, calls stopSend
        // through the dismiss listener set in onStart.
        EldeDorInterface.startManualOpen(getActivity(), myAudioKeyToOpen.audioKey, 10, new OpenCallback() {
            @Override
            public void onStart() {
                isOpeningByAudio = true;
                showPopTip(shakeImg, R.layout.poptip_pro, "正在开门", false);
                popTip.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        EldeDorInterface.stopSend();
                    }
                });
            }

            @Override
            public void onResult(int audioKeyIndex, AudioKey audioKey, int openState, int delay) {
                isOpeningByAudio = false;
                hidePopTip();
                showAudioResult(audioKey, openState);
            }
        });
    }


    /**
     * Package-private flag read and set in onResume; it limits the second permission probe to the
     * first resume.
     */
    boolean hasCheck = false;

    /**
     * 检测录音权限
     *
     * @return true   有权限，false  无权限
     */
    private boolean checkRecordPermission() {
        // 启动录音，检测权限
        AudioRecord audioRecord = null;
        // Probes access by actually starting a recording with the 44100 Hz mono 16-bit settings;
        // any exception gives false. A negative getMinBufferSize error code makes the constructor
        // throw IllegalArgumentException, which lands here too. The finally block stops and
        // releases the recorder in every case, ignoring errors, before the result is returned.
        try {
            // 根据录音参数构造AudioRecord实体对象
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                    audioFormat);
            audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
                    audioFormat, bufferSize);
            // 防止某些手机禁止麦克风权限的手段
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e("234", "234");
            return false;
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }


    private OnFragmentInteractionListener mListener;


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Each callback field marks the newest request of its kind; getKeys and getPercent replies
     * whose callback no longer matches are ignored.
     */
    private TaskCallBack getKeysCallback;
    private TaskCallBack getPercentCallback;
    private String mParam1;
    private String mParam2;
    private TaskCallBack logCallback;
    private GeneralPostTask logPostTask;

    /**
     * Posts the log fields plus AppKey, ClientType "1", this device's id and OrganizationId. Code
     * "1" deletes the local row when log.id is non-zero. Code "101" deletes it too, then, if
     * LastClientId and clientId are both non-empty and differ, shows a notice and stops; otherwise
     * it fetches the percent. A null reply or any other code leaves the row in the database.
     */
    private void uploadLog(final OpenLog log) {
        final String clientId = DeviceUtil.getDeviceId(context);
        logCallback = new TaskCallBack() {
            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object data, String msg) {
                if (context == null) return;
                // Calls hidePopTip on every reply that arrives while a context exists, whatever
                // the result.
                hidePopTip();
                if (data != null) {
                    Normal_Result result = (Normal_Result) data;
                    if ("1".equals(result.Code)) {
                        Logg.e("Open", "上传成功");
                        if (log.id != 0) {
                            try {
                                WhereBuilder where = WhereBuilder.b();
                                where.and("id", "=", log.id);
                                MyDB.getDB().delete(OpenLog.class, where);
                                Logg.e("Open", "删除成功");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("101".equals(result.Code)) {
                        Logg.e("Open", "上传成功");
                        if (log.id != 0) {
                            try {
                                WhereBuilder where = WhereBuilder.b();
                                where.and("id", "=", log.id);
                                MyDB.getDB().delete(OpenLog.class, where);
                                Logg.e("Open", "删除成功");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!TextUtils.isEmpty(Staticc.companyInfo.LastClientId) && !TextUtils.isEmpty(clientId)) {
                            if (!Staticc.companyInfo.LastClientId.equals(clientId)) {
                                new AlertDialog.Builder(context)
                                        .setTitle("提示")
                                        .setMessage("您在非常用设备上登录,考勤记录将标示为异常")
                                        .setPositiveButton("知道了", null)
                                        .show();
                                return;
                            }
                        }
                        getPercent();
                    }

                }
            }
        };
        Bundle map = new Bundle();
        map.putString("AppKey", Staticc.companyInfo.AppKey);
        map.putString("EmployeeKeyId", log.EmployeeKeyId);
        map.putString("DeviceId", log.DeviceId);
        map.putString("EmployeeId", log.EmployeeId);
        map.putString("OpenMode", log.OpenMode);
        map.putString("OpenResult", log.OpenResult);
        map.putString("ClientType", "1");
        map.putString("ClientId", clientId);
        map.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        map.putString("OpenTime", log.OpenTime);
        logPostTask = new GeneralPostTask(null, null, context, map, NetConst.ServerIP + "/LogService/http/AddEmployeeKeyLogByPost", Normal_Result.class, logCallback);
        logPostTask.execute();
    }

    /**
     * Requests the percent for Staticc.companyInfo's EmployeeId and OrganizationId. Code "1" with
     * a non-empty Value shows the dialog; other codes toast the server Message; a null reply does
     * nothing beyond hiding the popup.
     */
    private void getPercent() {
        getPercentCallback = new TaskCallBack() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object data, String msg) {
                if (context == null) return;
                if (getPercentCallback != this) return;
                hidePopTip();
                if (data != null) {
                    Normal_Result result = (Normal_Result) data;
                    if ("1".equals(result.Code)) {
                        String val = result.Value;
                        if (!TextUtils.isEmpty(val))
                            showPercent(val);
                    } else
                        Toastt.shortToast(context, result.Message);
                }
            }
        };
        Bundle map = new Bundle();
        map.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        map.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        getPercentTask = new GeneralGetTask(null, null, context, map, NetConst.ServerIP, "/UserService/http/AppGetPercent", Normal_Result.class, getPercentCallback);
        getPercentTask.execute();
    }

    private void showPercent(String percent) {
        // The dialog and its buttons are built on first use and kept. Each call rebinds the
        // portrait as a circle with a fallback image and shows the value with a percent sign, e.g.
        // "85" becomes "85%".
        if (alert == null) {
            View v = inflater.inflate(R.layout.alert_dakasuccess, null);
            portraitImg = (ImageView) v.findViewById(R.id.percent_portrait_Img);
            percentT = (TextView) v.findViewById(R.id.percent_percent_T);
            lookT = (TextView) v.findViewById(R.id.percent_look_T);
            cancelT = (TextView) v.findViewById(R.id.percent_cancel_T);
            alert = new AlertDialog.Builder(context).setView(v).create();

            lookT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String time = format.format(new Date());
                    Intent intent = new Intent(context,WebActivity.class);
                    intent.putExtra("KEY_WEB_TITLE", "考勤排名");
                    // The query is appended with "?", so MyRankingUrl is expected to carry no
                    // query of its own; Tim is today's date as yyyy-MM-dd in the device time zone.
                    intent.putExtra("KEY_WEB_URL", Staticc.account.MyRankingUrl + "?EmployeeId=" + Staticc.companyInfo.EmployeeId + "&OrganizationId=" + Staticc.companyInfo.OrganizationId + "&Tim=" + time);
                    startActivity(intent);
                }
            });
            cancelT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        }


        ImageOptions options = new ImageOptions.Builder()
                .setCircular(true)//是否使用圆形图片
                .setFailureDrawableId(R.drawable.touxiang_icon)
                .build();
        x.image().bind(portraitImg, Staticc.account.Image, options);
        percentT.setText(percent + "%");
        alert.show();
    }

}
