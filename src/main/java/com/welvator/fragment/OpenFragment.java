/*
 * Runs the door-opening screen: it shows a clock, the company name and background, and opens doors
 * with Bluetooth keys (scan, then connect) or audio keys (automatic or manual sending). getKeys
 * fetches the employee's keys, and createMyBlueKeys and createMyAudioKeys pair each key with its
 * employee record by device id; those paired lists drive the selection dialogs and the open calls.
 * The isOpeningByBlue and isOpeningByAudio flags block overlapping attempts, and audio auto-open
 * is switched off while a Bluetooth attempt runs and back on when it ends. Each successful open is
 * saved as an OpenLog row, uploaded, and deleted locally once the server accepts it. A reply code
 * of "101" can lead on to an attendance-percentage dialog.
 */
package com.welvator.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * 开启门页
 */
public class OpenFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    // 系统
    private View rootView;
    /**
     * Created in initShake, started in onResume and stopped in onPause; the null checks there
     * cover the case where the view has not been created yet.
     */
    public ShakeUtil mShakeUtil;
    // 控件
    public ImageView bgImg;
    private ImageView shakeImg,
            tempImg,
            keysImg,
            clickImg;
    private TextView timeT,
            dateT;
    public TextView companyNameT;
    public TextView selectKeyT;
    /**
     * Value of the last key response; null before a fetch, after refresh, or when the server
     * answered code "0". Its BlueKeys, AudioKeys and EmployeeKeysInfo lists are the sources for
     * every derived key list below.
     */
    public GetEmployeeKeys_Value keys;


    /**
     * Request code passed to requestPermissions for the coarse-location request.
     */
    private static final int REQUEST_COARSE_LOCATION = 0;
    // 数据
    private boolean isOpeningByBlue;
    /**
     * Set by the onStart of either audio open callback and cleared by its onResult.
     */
    private boolean isOpeningByAudio;
    /**
     * Audio keys that found a matching employee record; rebuilt by createMyAudioKeys and listed in
     * the audio selection dialog.
     */
    private List<MyAudioKey> myAudioKeys;
    /**
     * Key used by openByAudioManual; it is set by a choice in the dialog, or by
     * changeAudioKeyAfterOpen after any successful open of the same device.
     */
    private MyAudioKey myAudioKeyToOpen;


    /**
     * All Bluetooth keys paired with an employee record; the pool that scan results are matched
     * against.
     */
    private List<MyBlueKey> myBlueKeys;
    /**
     * Subset of myBlueKeys whose MAC appeared in the latest scan; cleared before each scan.
     */
    private List<MyBlueKey> myBlueKeysScanned;
    /**
     * Bluetooth key chosen for the current attempt; the dismiss listener of the selection dialog
     * checks whether it is still null.
     */
    private MyBlueKey myBlueKeyToOpen;

    private OnFragmentInteractionListener mListener;
    // 定时
    private static final int CLOCK_PERIOD = 3 * 1000;
    /**
     * Static, so a new fragment's setOpenTimer cancels any timer left by a previous instance
     * through clearOpenTimer.
     */
    private static Timer timeTimer;
    private static TimerTask timeTask;
    /**
     * Attendance-percentage dialog, built once by showPercent and reused; the four views below
     * belong to it.
     */
    private AlertDialog alert;
    private ImageView portraitImg;
    private TextView percentT, lookT, cancelT;
    // 蓝牙
    private IntentFilter connectedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);


    /**
     * False until the first onResume finishes; only that first resume can run the second
     * microphone probe.
     */
    boolean hasCheck = false;
    // log
    private GeneralPostTask logPostTask;
    private TaskCallBack logCallback;
    private GeneralGetTask getPercentTask;
    private TaskCallBack getPercentCallback;

    // 声音
    private boolean recordPermission;
    /**
     * Probe settings: 44100 Hz, mono, 16-bit PCM from the microphone; bufferSize is filled from
     * getMinBufferSize on each probe.
     */
    private static int sampleRateInHz = 44100;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int bufferSize = 0;
    private ListView selectBlueKeyLV;
    private AlertDialog alertSelectBlueKey;
    private ListView selectAudioKeyLV;
    private AlertDialog alertSelectAudioKey;
    private GeneralGetTask getKeysTask;
    private TaskCallBack getKeysCallback;
    /**
     * Set when a key request starts and cleared only when the server answers code "1" with a
     * value, or code "0". While it stays true (for example after a network error), key buttons and
     * shakes retry getKeys instead of reporting that no keys exist.
     */
    private boolean needGetKeys = false;
    /**
     * Player for the scan start sound; replaced by playMp3 and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Preference store for cached key JSON under the name "keys", created on first use by
     * cacheKeys or getCachedKeys.
     */
    private DataShared shared;
    /**
     * Swaps the Bluetooth button icon to match the adapter state. It reads the adapter's current
     * state instead of the broadcast extras, and the intermediate turning-on and turning-off
     * states leave the icon as it is.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
                return;

            if (BluetoothAdapter.STATE_ON == BluetoothAdapter.getDefaultAdapter().getState()) {
                shakeImg.setImageResource(R.drawable.lanya_btn_normal);
            } else if (BluetoothAdapter.STATE_OFF == BluetoothAdapter.getDefaultAdapter().getState()) {
                shakeImg.setImageResource(R.drawable.lanya_btn_closed);
            }

        }
    };


    /**
     * @return 对象
     */
    public static OpenFragment newInstance(String param1, String param2) {
        OpenFragment fragment = new OpenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public OpenFragment() {
        // 定义所有活动必须强制实现的空公共构造函数
    }

    /**
     * Static handle to the live fragment, set in onCreate and cleared in onDestroy, so code
     * elsewhere can call public methods such as refresh or changeBgImg.
     */
    public static OpenFragment instance;

    /**
     * Publishes the instance, reads the arguments and initialises the audio-key interface with
     * mode 1 and the fragment's context; the init result is ignored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        EldeDorInterface.init(1, context, new InitCallback() {
            @Override
            public void onResult(Boolean b) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the static reference, cancels the clock timer and releases the start sound's
        // player before the fragment is destroyed.
        instance = null;
        clearOpenTimer();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Each onCreateView registers stateChangeReceiver on the activity, so this unregister keeps
     * the registrations balanced across view rebuilds.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(stateChangeReceiver);
        super.onDestroyView();
    }

    /**
     * Binds the views, wires this fragment as the click listener for the four buttons, then starts
     * shake detection, the delayed key load and the clock, and finally sets the Bluetooth icon and
     * receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_open, container, false);
        bgImg = findChildView(rootView, R.id.open_bg_Img);

        // 控件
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

        if (Staticc.companyInfo != null) {
            companyNameT.setText(Staticc.companyInfo.CompanyName);
        }

        initShake();

        // The key load runs 300 ms later on the main thread, after this method has returned its
        // view, so the pop tip shown in its onPre has the shakeImg from this layout as its anchor.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getKeys();
            }
        }, 300);
        // 定时器
        setOpenTimer();
        // 蓝牙
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            shakeImg.setImageResource(R.drawable.lanya_btn_normal);
        }

        // Registered on the activity, so the receiver is tied to the activity's context rather
        // than the fragment's; onDestroyView unregisters it.
        getActivity().registerReceiver(stateChangeReceiver, connectedFilter);

        return rootView;
    }

    /**
     * The TimerTask runs on the timer's own thread, so it posts to rootView to update the
     * TextViews on the UI thread. The context check skips updates once the fragment has no
     * context. The first tick comes after 1 s, then every CLOCK_PERIOD.
     */
    private void setOpenTimer() {
        clearOpenTimer();
        timeTimer = new Timer();
        timeTask = new TimerTask() {

            @Override
            public void run() {
                if (rootView != null) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                setTime();
                            }

                        }
                    });

                }
            }
        };
        timeTimer.schedule(timeTask, 1000, CLOCK_PERIOD);// 1秒后开始,每3秒执行一次
    }

    /**
     * Static because the timer fields are static; it cancels both the timer and the task and nulls
     * them, so calling it twice is harmless.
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
     * Formats "MMddHHmmEEEE" and slices it by position. For the 5th of March at 09:07, "0305"
     * parses to month "3" and day "5", losing the leading zeros, while hour and minute keep
     * "09:07". Everything from index 8 on is the weekday name in the default locale. Any exception
     * is swallowed and the previous text stays.
     */
    private void setTime() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmEEEE");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String str = formatter.format(curDate);
            String month = String.valueOf(Integer.parseInt(str.substring(0, 2)));
            String day = String.valueOf(Integer.parseInt(str.substring(2, 4)));
            String hour = str.substring(4, 6);
            String minute = str.substring(6, 8);
            String week = str.substring(8);
            timeT.setText(hour + ":" + minute);
            dateT.setText(month + "月" + day + "日 " + week);
        } catch (Exception e) {
        }
    }

    // 换背景图
    public void changeBgImg() {
        try {
            if (Staticc.companyInfo != null && !TextUtils.isEmpty(Staticc.companyInfo.CompanyImage)) {
                x.image().bind(bgImg, Staticc.companyInfo.CompanyImage);
            } else {
                bgImg.setImageResource(R.drawable.kaimen_bg);// 默认
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops every key list and selection before fetching again, so no stale key can be opened
     * during the reload; the selected-key label is left as it was.
     */
    public void refresh() {
        keys = null;
        myBlueKeys = null;
        myBlueKeysScanned = null;
        myBlueKeyToOpen = null;
        myAudioKeys = null;
        myAudioKeyToOpen = null;
        getKeys();
    }

    /**
     * Applies the same checks as tapping the Bluetooth button, but skips the scan while a pop tip
     * is showing, so a shake during a key load or an open does not start a second attempt.
     */
    private void initShake() {
        mShakeUtil = new ShakeUtil(context);
        mShakeUtil.setOnShakeListener(new ShakeUtil.OnShakeListener() {

            @Override
            public void onShake() {
                if (keys == null || keys.BlueKeys == null || keys.BlueKeys.isEmpty()) {
                    if (needGetKeys) {

                        getKeys();
                    } else {
                        Toastt.shortToast(context, "您还没有蓝牙钥匙");
                    }
                } else {
                    if (popTip == null || !popTip.isShowing()) {
                        startBlueScan();
                    }
                }

            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T findChildView(View v, int id) {
        return (T) v.findViewById(id);
    }

    /**
     * Probes the microphone. If the first probe succeeds before hasCheck has been set, it probes
     * again and keeps the second result. The user gets a long toast when access fails. Audio
     * recording and shake detection then start; onPause stops both.
     */
    @Override
    public void onResume() {

        recordPermission = checkRecordPermission();
        if (recordPermission && !hasCheck) {
            recordPermission = checkRecordPermission();
        }


        hasCheck = true;


        if (!recordPermission) {
            Toastt.longToast(
                    context,
                    "请在 设置-应用-百强通 中开启麦克风权限，以正常使用声纹开门功能");
        }

        EldeDorInterface.startRecord(getActivity());

        if (mShakeUtil != null) {
            mShakeUtil.start();
        }
        super.onResume();
    }

    /**
     * Stops the audio interface's recording and sending and the shake detector while the fragment
     * is not in the foreground.
     */
    @Override
    public void onPause() {
        EldeDorInterface.stopRecord();
        EldeDorInterface.stopSend();

        if (mShakeUtil != null) {
            mShakeUtil.stop();
        }
        super.onPause();
    }

    /**
     * Returns true below Android M, because those versions need no runtime request. On M and later
     * it asks for coarse location in both branches and returns whether the permission was already
     * granted; a denial also shows a toast.
     */
    @SuppressLint("NewApi")
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 版本不需要动态申请
            return true;
        }

        int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        Logg.e("open", Build.VERSION.SDK_INT + "，" + "checkCallPhonePermission=" + locationPermission);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {//已被允许
            // 动态申请权限
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
            return true;
        } else {
            Toastt.shortToast(context, "请先允许定位权限");
            // 动态申请权限
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
            return false;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException; onDetach drops the reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 获取钥匙
     */
    private void getKeys() {
        if (Staticc.companyInfo != null) {
            needGetKeys = true;
            getKeysCallback = new TaskCallBack() {

                @Override
                public void onPre() {
                    showPopTip(shakeImg, R.layout.poptip_pro, "正在刷新钥匙", false);
                }

                @Override
                public void onCancel() {
                    hidePopTip();
                }

                @Override
                public void onPost(Object result, String msg) {
                    if (context != null && popTip != null && popTip.isShowing() && getKeysCallback == this) {
                        hidePopTip();
                        if (result != null) {
                            GetEmployeeKeys_Result keysResult = (GetEmployeeKeys_Result) result;
                            if ("1".equals(keysResult.Code)) {
                                GetEmployeeKeys_Value value = keysResult.Value;
                                if (value != null) {
                                    needGetKeys = false;
                                    keys = value;

                                    createMyBlueKeys();
                                    createMyAudioKeys();
                                    setAutoOpenByAudio();
                                    // 开门开
                                    EldeDorInterface.enableAutoOpen(true);
                                } else {
                                    showPopTip(shakeImg, R.layout.poptip_error, "服务器正在维护", true);

                                }
                            } else if ("0".equals(keysResult.Code)) {// 还没有钥匙
                                needGetKeys = false;
                                Toastt.shortToast(context, "您还没有钥匙");
                                keys = null;

                                createMyBlueKeys();
                                createMyAudioKeys();
                                setAutoOpenByAudio();
                                // 开门关
                                EldeDorInterface.enableAutoOpen(false);
                            } else {
                                showPopTip(shakeImg, R.layout.poptip_error, keysResult.Message, true);

                            }
                        } else {
                            showPopTip(shakeImg, R.layout.poptip_error, "网络错误", true);
                        }
                    }
                }
            };
            getKeysTask = new GeneralGetTask(null, null,
                    context, null, NetConst.ServerIP
                    + "/KeyService/http/GetEmployeeKeys/"
                    + Staticc.companyInfo.AppKey + "/"
                    + Staticc.account.LoginID, "",
                    GetEmployeeKeys_Result.class, getKeysCallback);
            getKeysTask.execute();
        }
    }

    /**
     * Stores the key JSON under "keys"; getCachedKeys reads it back.
     */
    private void cacheKeys(String json) {
        if (shared == null) {
            shared = new DataShared(context);
        }
        shared.writeStr("keys", json);
    }

    /**
     * Restores keys from the cached JSON through fastjson, prunes expired entries, then rebuilds
     * the paired lists and auto-open the same way as a successful fetch; an empty cache leaves
     * everything untouched.
     */
    private void getCachedKeys() {
        if (shared == null) {
            shared = new DataShared(context);
        }
        String json = shared.readStr("keys");
        if (!TextUtils.isEmpty(json)) {
            keys = JSON.parseObject(json, GetEmployeeKeys_Value.class);
            if (keys != null) {

                delOutOfDate();

                createMyBlueKeys();
                createMyAudioKeys();
                setAutoOpenByAudio();
                // 开门开
                EldeDorInterface.enableAutoOpen(true);
            }
        }
    }

    /**
     * Needs keys to be non-null. Audio and Bluetooth key endTime values are read as epoch seconds:
     * with a current time of 1500, an endTime of 1000 is removed, while 1500 stays because the
     * comparison is strict. Employee EndTime values are parsed as "yyyy-MM-dd HH:mm:ss" in the
     * local zone and then converted to seconds. An empty end time keeps the entry. A non-numeric
     * key endTime throws NumberFormatException out of this method; only date ParseExceptions are
     * caught. The cache is rewritten only when something was removed.
     */
    private void delOutOfDate() {
        long current = System.currentTimeMillis() / 1000;
        boolean hasChanged = false;
        if (keys.AudioKeys != null && !keys.AudioKeys.isEmpty()) {
            List<AudioKey> del = new ArrayList<>();
            for (AudioKey audioKey : keys.AudioKeys) {
                if (!TextUtils.isEmpty(audioKey.endTime)) {
                    long endTime = Long.parseLong(audioKey.endTime);
                    if (endTime < current) {
                        del.add(audioKey);
                        hasChanged = true;
                    }
                }
            }
            if (!del.isEmpty()) {
                keys.AudioKeys.removeAll(del);
            }
        }
        if (keys.BlueKeys != null && !keys.BlueKeys.isEmpty()) {
            List<BlueKey> del = new ArrayList<>();
            for (BlueKey blueKey : keys.BlueKeys) {
                if (!TextUtils.isEmpty(blueKey.endTime)) {
                    long endTime = Long.parseLong(blueKey.endTime);
                    if (endTime < current) {
                        del.add(blueKey);
                        hasChanged = true;
                    }
                }
            }
            if (!del.isEmpty()) {
                keys.BlueKeys.removeAll(del);
            }
        }
        if (keys.EmployeeKeysInfo != null && !keys.EmployeeKeysInfo.isEmpty()) {
            List<EmplayeeKey> del = new ArrayList<>();
            for (EmplayeeKey emplayeeKey : keys.EmployeeKeysInfo) {
                if (!TextUtils.isEmpty(emplayeeKey.EndTime)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // 毫秒换算成秒再比较
                        long endTime = sdf.parse(emplayeeKey.EndTime).getTime() / 1000;
                        if (endTime < current) {
                            del.add(emplayeeKey);
                            hasChanged = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!del.isEmpty()) {
                keys.EmployeeKeysInfo.removeAll(del);
            }
        }
        if (hasChanged) {
            cacheKeys(JSON.toJSONString(keys));
        }
    }

    /**
     * Always assigns a fresh list, so it becomes empty rather than null when there are no keys.
     * Each Bluetooth key with a device id is paired with the first employee record whose DeviceId
     * matches ignoring case, so "ab12" pairs with "AB12". Keys with no match are left out.
     * EmployeeKeysInfo is iterated without a null check whenever BlueKeys is non-empty.
     */
    private void createMyBlueKeys() {
        myBlueKeys = new ArrayList<>();
        if (keys != null && keys.BlueKeys != null && !keys.BlueKeys.isEmpty()) {
            for (BlueKey blueKey : keys.BlueKeys) {
                if (!TextUtils.isEmpty(blueKey.deviceId)) {
                    for (EmplayeeKey emplayeeKey : keys.EmployeeKeysInfo) {
                        if (blueKey.deviceId.equalsIgnoreCase(emplayeeKey.DeviceId)) {
                            MyBlueKey myBlueKey = new MyBlueKey(blueKey, emplayeeKey);
                            myBlueKeys.add(myBlueKey);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pairing as createMyBlueKeys, applied to audio keys.
     */
    private void createMyAudioKeys() {
        myAudioKeys = new ArrayList<>();
        if (keys != null && keys.AudioKeys != null && !keys.AudioKeys.isEmpty()) {
            for (AudioKey audiokey : keys.AudioKeys) {
                if (!TextUtils.isEmpty(audiokey.deviceId)) {
                    for (EmplayeeKey emplayeeKey : keys.EmployeeKeysInfo) {
                        if (audiokey.deviceId.equalsIgnoreCase(emplayeeKey.DeviceId)) {
                            MyAudioKey myAudioKey = new MyAudioKey(audiokey, emplayeeKey);
                            myAudioKeys.add(myAudioKey);
                            break;
                        }
                    }
                }
            }
        }
    }

    // 自动开门
    private void setAutoOpenByAudio() {
        if (keys != null && keys.AudioKeys != null && !keys.AudioKeys.isEmpty()) {
            EldeDorInterface.setAutoOpen(getActivity(), keys.AudioKeys, 6, new OpenCallback() {
                @Override
                public void onStart() {
                    isOpeningByAudio = true;

                    showPopTip(shakeImg, R.layout.poptip_pro, "正在开门", false);
                }

                @Override
                public void onResult(int audioKeyIndex, AudioKey key, int openState, int delay) {
                    isOpeningByAudio = false;
                    hidePopTip();
                    showAudioResult(key, openState);
                }
            });
        } else {
            EldeDorInterface.setAutoOpen(getActivity(), null, 6, null);
        }
    }

    /**
     * State 1 looks up the paired key with an exact deviceId match, unlike the case-insensitive
     * pairing elsewhere; a failed lookup or a missing list only toasts that the open ended. On a
     * match the log is saved, then read back by its OpenTime to obtain the generated id, which the
     * upload callback uses to delete the row. States 3 to 6 toast their messages on the UI thread,
     * and any other state shows nothing.
     */
    private void showAudioResult(AudioKey key, int openState) {
        String msg = "";
        switch (openState) {
            case 1:
                MyAudioKey myAudioKey = null;
                try {
                    for (MyAudioKey candidate : myAudioKeys) {
                        if (candidate.audioKey.deviceId.equals(key.deviceId)) {
                            myAudioKey = candidate;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                if (myAudioKey == null) {
                    Toastt.shortToast(context, "开门结束");

                } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String curTime = format.format(new Date());
                    OpenLog openLog = new OpenLog();
                    openLog.EmployeeKeyId = myAudioKey.emplayeeKey.EmployeeKeyId;
                    openLog.DeviceId = myAudioKey.emplayeeKey.DeviceId;
                    openLog.EmployeeId = myAudioKey.emplayeeKey.EmployeeId;
                    // Mode "2" marks an audio open and result "1" a success; showBlueResult logs
                    // mode "1".
                    openLog.OpenMode = "2";
                    openLog.OpenResult = "1";
                    openLog.OpenTime = curTime;
                    try {
                        MyDB.getDB().save(openLog);
                        OpenLog savedLog = MyDB.getDB().selector(OpenLog.class).where("OpenTime", "=", curTime).findFirst();
                        // The OpenTime is blanked after the row is saved, so the upload sends it
                        // empty while the local row keeps the real time.
                        savedLog.OpenTime = "";
                        uploadLog(savedLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                        openLog.OpenTime = "";
                        uploadLog(openLog);
                    }

                    changeAudioKeyAfterOpen(key.deviceId);

                    showPopTip(shakeImg, R.layout.poptip_opensuccess, myAudioKey.emplayeeKey.Name, true);
                }

                return;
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
     * Makes the first audio key whose employee DeviceId matches the opened device, ignoring case,
     * the manual selection and shows its name. Because Bluetooth successes call this too, opening
     * a door by Bluetooth also preselects that door's audio key; with no match the selection is
     * unchanged.
     */
    private void changeAudioKeyAfterOpen(String deviceId) {
        for (MyAudioKey myAudioKey : myAudioKeys) {
            if (!TextUtils.isEmpty(deviceId) && deviceId.equalsIgnoreCase(myAudioKey.emplayeeKey.DeviceId)) {
                myAudioKeyToOpen = myAudioKey;
                selectKeyT.setText(myAudioKeyToOpen.emplayeeKey.Name);
                break;
            }
        }
    }

    /**
     * The key image and the select button open the audio key dialog, the Bluetooth button scans,
     * the click image sends the selected audio key, and the temp image starts GuestActivity. When
     * the relevant key list is empty, a pending fetch is retried instead of reporting that there
     * are no keys. Unlike the shake handler, the Bluetooth button does not check for a showing pop
     * tip.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.open_keys_Img:
            case R.id.open_selectKey_Btn:
                if (myAudioKeys == null || myAudioKeys.isEmpty()) {
                    if (needGetKeys) {
                        getKeys();
                    } else {
                        Toastt.shortToast(context, "您还没有声纹钥匙");
                    }
                } else {
                    selectAudioKey();
                }
                break;
            case R.id.open_shake_Img:
                // 手动
                if (keys == null || keys.BlueKeys == null || keys.BlueKeys.isEmpty()) {
                    if (needGetKeys) {
                        getKeys();
                    } else {
                        Toastt.shortToast(context, "您还没有蓝牙钥匙");
                    }
                } else {
                    startBlueScan();
                }
                break;
            case R.id.open_click_Img:
                // 手动
                if (myAudioKeys == null || myAudioKeys.isEmpty()) {
                    if (needGetKeys) {
                        getKeys();
                    } else {
                        Toastt.shortToast(context, "您还没有声纹钥匙");
                    }
                } else {
                    openByAudioManual();
                }
                break;
            case R.id.open_temp_Img:
                intent = new Intent(context, GuestActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Any previous player is stopped, reset and released before a new one is created. If creation
     * fails, the error is printed and no sound plays.
     */
    private void playMp3(int resId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        try {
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

    /**
     * The checks run in order: network, an attempt already in progress, no adapter, adapter
     * disabled. A disabled adapter only launches the system enable request. The vibration and
     * start sound play before the scan reports whether it started. Callers make sure keys.BlueKeys
     * is non-empty before calling.
     */
    private void startBlueScan() {
        if (!NetUtils.isNetUsable(context)) {
            Toastt.shortToast(context, "请先连接网络");
            return;
        }
        if (isOpeningByBlue || isOpeningByAudio) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toastt.shortToast(context, "您的设备不支持蓝牙");
            return;
        } else {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // 开门开始提示
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                // The pattern waits 100 ms and then vibrates for 100 ms, and a repeat index of -1
                // plays it once.
                long[] pattern = {100, 100}; // 停止 开启
                vibrator.vibrate(pattern, -1);
                playMp3(R.raw.blue_start);
                myBlueKeysScanned = null;
                myBlueKeyToOpen = null;
                // No scan result, or no result whose MAC matches a paired key, ends the attempt
                // and re-enables auto-open. Exactly one match opens straight away, reusing the
                // "scanning" pop tip with new text. Several matches hide the tip and let the user
                // choose.
                int scanState = BrateTixScanInterface.scan(context, keys.BlueKeys, new ScanCallback() {
                    @Override
                    public void onResult(List<BlueKey> scanned) {
                        if (scanned == null || scanned.isEmpty()) {
                            Toastt.shortToast(context, "未扫描到匹配的设备");
                            hidePopTip();
                            isOpeningByBlue = false;
                            // 开门开
                            EldeDorInterface.enableAutoOpen(true);
                        } else {
                            createMyBlueKeysScanned(scanned);
                            int size = myBlueKeysScanned.size();
                            if (size == 0) {
                                Toastt.shortToast(context, "未扫描到匹配的设备。");
                                hidePopTip();
                                isOpeningByBlue = false;
                                // 开门开
                                EldeDorInterface.enableAutoOpen(true);
                            } else if (size == 1) {// 调起开门流程
                                // This assumes the scanning pop tip from the scanState == 1 branch
                                // below is still showing, since its message view is reused.
                                popTipMsgT.setText("正在开门");
                                myBlueKeyToOpen = myBlueKeysScanned.get(0);
                                openByBlue(false);
                            } else {
                                hidePopTip();
                                selectBlueKey();
                            }
                        }
                    }
                });

                // 1 表示已开始扫描
                if (scanState == 1) {
                    showPopTip(shakeImg, R.layout.poptip_pro, "正在扫描", false);
                    isOpeningByBlue = true;
                    // 开门关
                    EldeDorInterface.enableAutoOpen(false);
                }
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
            }
        }
    }

    /**
     * Keeps the scan order and matches MACs ignoring case against myBlueKeys, which must already
     * be built. Scanned entries with an empty MAC or no paired key are skipped, and a device
     * reported twice is listed twice.
     */
    private void createMyBlueKeysScanned(List<BlueKey> scanned) {
        myBlueKeysScanned = new ArrayList<>();
        if (scanned != null && !scanned.isEmpty()) {
            for (BlueKey blueScan : scanned) {
                if (!TextUtils.isEmpty(blueScan.mac)) {
                    for (MyBlueKey myBlueKey : myBlueKeys) {
                        if (blueScan.mac.equalsIgnoreCase(myBlueKey.blueKey.mac)) {
                            myBlueKeysScanned.add(myBlueKey);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is built once. Its dismiss listener ends the Bluetooth attempt and re-enables
     * auto-open only when no key was chosen. The adapter is reset on every show and reads
     * myBlueKeysScanned when it renders, so the list reflects the latest scan.
     */
    public void selectBlueKey() {
        if (alertSelectBlueKey == null) {
            View view = inflater.inflate(R.layout.alert_select, null);
            selectBlueKeyLV = (ListView) view.findViewById(R.id.alertSelect_lv);

            alertSelectBlueKey = new AlertDialog.Builder(context).setView(view).create();
            alertSelectBlueKey.setCanceledOnTouchOutside(true);///点击周围消失

            alertSelectBlueKey.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (myBlueKeyToOpen == null) {
                        {
                            isOpeningByBlue = false;
                            // 开门开
                            EldeDorInterface.enableAutoOpen(true);
                        }
                    }
                }
            });
        }
        alertSelectBlueKey.show();

        selectBlueKeyLV.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                if (myBlueKeysScanned == null) {
                    return 0;
                } else {
                    return myBlueKeysScanned.size();
                }
            }

            // View holder cached in each row's tag, so recycled rows skip findViewById.
            class Tag {
                TextView text;
            }

            Tag tag;

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A missing list, an out-of-range position or a null name all render as an empty
                // row instead of throwing.
                String name = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }

                MyBlueKey myBlueKey;
                try {
                    myBlueKey = myBlueKeysScanned.get(position);
                    name = myBlueKey.emplayeeKey.Name;
                } catch (Exception e) {
                    name = "";
                }
                if (name == null) {
                    name = "";
                }
                tag.text.setText(name);
                return convertView;
            }
        });
        selectBlueKeyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The key is set before dismiss is called, so the dismiss listener sees a choice
                // and leaves the Bluetooth attempt running for openByBlue.
                myBlueKeyToOpen = myBlueKeysScanned.get(position);
                openByBlue(true);
                alertSelectBlueKey.dismiss();

            }
        });
    }

    /**
     * The open callback hides the tip, clears the Bluetooth flag, re-enables auto-open and reports
     * the result. selected is true only when coming from the dialog, where the scan tip was
     * already hidden, so a new "opening" tip is shown once the interface reports a start (state
     * 1).
     */
    private void openByBlue(boolean selected) {
        int openState = BrateTixOpen2Interface.open(context, myBlueKeyToOpen.blueKey, new com.bratetix.api.OpenCallback() {
            @Override
            public void onResult(int result) {
                hidePopTip();
                isOpeningByBlue = false;
                // 开门开
                EldeDorInterface.enableAutoOpen(true);
                showBlueResult(result);
            }
        });
        Logg.e("Main", "OpenState = " + openState);
        if (openState == 1) {
            if (selected)
                showPopTip(shakeImg, R.layout.poptip_pro, "正在开门", false);

        }

    }

    /**
     * State 1 shows the success tip, preselects the matching audio key and logs mode "1" with
     * result "1", using the same save, read-back and upload steps as showAudioResult. States 3, 4
     * and 5 toast their messages; any other state passes an empty message to the toast.
     */
    private void showBlueResult(int openState) {
        String msg = "";
        switch (openState) {
            case 3:
                msg += "连接设备失败";
                break;
            case 4:
                msg += "密码错误";
                break;
            case 5:
                msg += "开门超时";
                break;
            case 1:
                showPopTip(shakeImg, R.layout.poptip_opensuccess, myBlueKeyToOpen.emplayeeKey.Name, true);
                // 实时更新语音开门按钮
                changeAudioKeyAfterOpen(myBlueKeyToOpen.emplayeeKey.DeviceId);
                // 上传记录
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String curTime = format.format(new Date());
                OpenLog openLog = new OpenLog();
                openLog.EmployeeKeyId = myBlueKeyToOpen.emplayeeKey.EmployeeKeyId;
                openLog.DeviceId = myBlueKeyToOpen.emplayeeKey.DeviceId;
                openLog.EmployeeId = myBlueKeyToOpen.emplayeeKey.EmployeeId;
                openLog.OpenMode = "1";
                openLog.OpenResult = String.valueOf(openState);
                openLog.OpenTime = curTime;
                try {
                    MyDB.getDB().save(openLog);
                    OpenLog savedLog = MyDB.getDB().selector(OpenLog.class).where("OpenTime", "=", curTime).findFirst();
                    savedLog.OpenTime = "";
                    uploadLog(savedLog);
                } catch (Exception e) {
                    e.printStackTrace();
                    openLog.OpenTime = "";
                    uploadLog(openLog);
                }
                return;
        }
        Toastt.shortToast(context, msg);
    }

    /**
     * The key image stays highlighted while the dialog is open, and the dismiss listener restores
     * it. The adapter is reset on every show, and tapping an entry selects it, updates the label,
     * closes the dialog and starts sending.
     */
    public void selectAudioKey() {
        keysImg.setImageResource(R.drawable.yaoshichuan_btn_selected);
        if (alertSelectAudioKey == null) {
            View view = inflater.inflate(R.layout.alert_select, null);
            selectAudioKeyLV = (ListView) view.findViewById(R.id.alertSelect_lv);

            alertSelectAudioKey = new AlertDialog.Builder(context).setView(view).create();
            alertSelectAudioKey.setCanceledOnTouchOutside(true);///点击周围消失

            alertSelectAudioKey.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    {
                        keysImg.setImageResource(R.drawable.yaoshichuan_btn_normal);
                    }
                }
            });
        }
        alertSelectAudioKey.show();

        selectAudioKeyLV.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                if (myAudioKeys == null) {
                    return 0;
                } else {
                    return myAudioKeys.size();
                }
            }

            class Tag {
                TextView text;
            }

            Tag tag;

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String name = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }

                MyAudioKey myAudioKey;
                try {
                    myAudioKey = myAudioKeys.get(position);
                    name = myAudioKey.emplayeeKey.Name;
                } catch (Exception e) {
                    name = "";
                }
                if (name == null) {
                    name = "";
                }
                tag.text.setText(name);
                return convertView;
            }
        });
        selectAudioKeyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myAudioKeyToOpen = myAudioKeys.get(position);
                selectKeyT.setText(myAudioKeyToOpen.emplayeeKey.Name);
                alertSelectAudioKey.dismiss();

                openByAudioManual();

            }
        });
    }

    /**
     * Without a selected key it opens the selection dialog, whose item click calls back here.
     * Otherwise it checks the network and the microphone probe before sending the selected key
     * with 10. The dismiss listener added in onStart stops sending whenever that pop tip closes,
     * including the hidePopTip in onResult. Without microphone access it shows a dialog pointing
     * to the app's microphone setting.
     */
    private void openByAudioManual() {
        if (myAudioKeyToOpen == null) {
            selectAudioKey();
        } else {
            if (!NetUtils.isNetUsable(context)) {
                Toastt.shortToast(context, "请先连接网络");
                return;
            }

            if (recordPermission) {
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
                    public void onResult(int audioKeyIndex, AudioKey key, int openState, int delay) {
                        isOpeningByAudio = false;
                        hidePopTip();
                        showAudioResult(key, openState);
                    }
                });
            } else {
                new AlertDialog.Builder(context).setTitle("权限申请")
                        .setMessage("请在 设置-应用-百强通 中开启麦克风权限，以正常使用声纹开门功能")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    }

    /**
     * 检查是否有录音权限
     */
    private boolean checkRecordPermission() {
        AudioRecord audioRecord = null;
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    channelConfig, audioFormat);
            audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);
            audioRecord.startRecording();
            return true;
        } catch (Exception ee) {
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
    }

    /**
     * 上传开门记录
     */
    private void uploadLog(final OpenLog openLog) {
        final String device_id = DeviceUtil.getDeviceId(context);

        logCallback = new TaskCallBack() {

            @Override
            public void onPre() {
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object result, String msg) {
                if (context != null) {
                    hidePopTip();
                    if (result != null) {
                        Normal_Result normal = (Normal_Result) result;
                        if ("1".equals(normal.Code)) {
                            Logg.e("Open", "上传成功");
                            if (openLog.id != 0) {
                                try {
                                    WhereBuilder whereBuilder = WhereBuilder.b();
                                    whereBuilder.and("id", "=", openLog.id);
                                    MyDB.getDB().delete(OpenLog.class, whereBuilder);
                                    Logg.e("Open", "删除成功");
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if ("101".equals(normal.Code)) {
                            Logg.e("Open", "上传成功");
                            if (openLog.id != 0) {
                                try {
                                    WhereBuilder whereBuilder = WhereBuilder.b();
                                    whereBuilder.and("id", "=", openLog.id);
                                    MyDB.getDB().delete(OpenLog.class, whereBuilder);
                                    Logg.e("Open", "删除成功");
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (TextUtils.isEmpty(Staticc.companyInfo.LastClientId) || TextUtils.isEmpty(device_id) || Staticc.companyInfo.LastClientId.equals(device_id)) {
                                getPercent();
                            } else {
                                new AlertDialog.Builder(context).setTitle("提示").setMessage("您在非常用设备上登录,考勤记录将标示为异常").setPositiveButton("知道了", null).show();
                            }


                        }
                    }
                }
            }
        };
        Bundle params = new Bundle();
        params.putString("AppKey", Staticc.companyInfo.AppKey);
        params.putString("EmployeeKeyId", openLog.EmployeeKeyId);
        params.putString("DeviceId", openLog.DeviceId);
        params.putString("EmployeeId", openLog.EmployeeId);
        params.putString("OpenMode", openLog.OpenMode);
        params.putString("OpenResult", openLog.OpenResult);
        params.putString("ClientType", "1");
        // The device id sent here is the same value that a "101" reply compares against
        // LastClientId.
        params.putString("ClientId", device_id);
        params.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        params.putString("OpenTime", openLog.OpenTime);
        logPostTask = new GeneralPostTask(null, null,
                context, params, NetConst.ServerIP
                + "/LogService/http/AddEmployeeKeyLogByPost",
                Normal_Result.class, logCallback);
        logPostTask.execute();

    }

    // 获取考勤排名百分比
    private void getPercent() {

        getPercentCallback = new TaskCallBack() {

            @Override
            public void onPre() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPost(Object result, String msg) {
                if (context != null && getPercentCallback == this) {
                    hidePopTip();
                    if (result != null) {
                        Normal_Result normal = (Normal_Result) result;
                        if ("1".equals(normal.Code)) {
                            String percent = normal.Value;
                            if (!TextUtils.isEmpty(percent)) {
                                showPercent(percent);
                            }
                        } else {
                            Toastt.shortToast(context, normal.Message);
                        }
                    }
                }
            }
        };
        Bundle params = new Bundle();
        params.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        params.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        getPercentTask = new GeneralGetTask(null, null,
                context, params, NetConst.ServerIP,
                "/UserService/http/AppGetPercent",
                Normal_Result.class, getPercentCallback);
        getPercentTask.execute();
    }

    /**
     * Each call refreshes the portrait, shown circular with a fallback icon, and the percent text,
     * so "85" shows as "85%". The "look" button closes the dialog and opens the ranking page with
     * EmployeeId, OrganizationId and today's date as Tim in "yyyy-MM-dd" form.
     */
    private void showPercent(String value) {
        if (alert == null) {
            View view = inflater.inflate(R.layout.alert_dakasuccess, null);
            portraitImg = (ImageView) view.findViewById(R.id.percent_portrait_Img);
            percentT = (TextView) view.findViewById(R.id.percent_percent_T);
            lookT = (TextView) view.findViewById(R.id.percent_look_T);
            cancelT = (TextView) view.findViewById(R.id.percent_cancel_T);

            alert = new AlertDialog.Builder(context).setView(view).create();

            lookT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                    String Tim = formatter.format(curDate);

                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("KEY_WEB_TITLE", "考勤排名");
                    intent.putExtra("KEY_WEB_URL", Staticc.account.MyRankingUrl + "?EmployeeId=" + Staticc.companyInfo.EmployeeId + "&OrganizationId=" + Staticc.companyInfo.OrganizationId + "&Tim=" + Tim);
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
        ImageOptions options = new ImageOptions.Builder().setCircular(true).setFailureDrawableId(R.drawable.touxiang_icon).build();
        x.image().bind(portraitImg, Staticc.account.Image, options);
        percentT.setText(value + "%");

        alert.show();

    }


}
