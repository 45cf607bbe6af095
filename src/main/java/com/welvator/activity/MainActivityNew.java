/*
 * Runs the app's main screen: three tab fragments (messages, door opening, personal) in a
 * ViewPager, with the title and tab icons tracking the selected page. On creation it loads the
 * stored account into Staticc, restores the last chosen company from the KEY_Appkey preference and
 * asks the server whether a newer version exists. A company picker dialog changes
 * Staticc.companyInfo, saves its AppKey and pushes the change into each fragment through its
 * static instance field. Every page switch uploads the open logs kept in the local database. Audio
 * and coarse location permissions are requested on resume and start, and a missing location
 * provider leads to a prompt to enable one.
 */
package com.welvator.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.CompanyInfo;
import com.welvator.bean.Normal_Result;
import com.welvator.bean.Update_Result;
import com.welvator.bean.Version;
import com.welvator.db.MyDB;
import com.welvator.db.OpenLog;
import com.welvator.fragment.MsgFragment;
import com.welvator.fragment.MyFragment;
import com.welvator.fragment.OpenFragment;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.GeneralPostTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.bratetix.u.Logg;
import com.welvator.util.DeviceUtil;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;
import com.welvator.util.VersionUtil;

import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Serves as the fragments' interaction listener, with an empty handler, and as the click listener
 * for the company selector text.
 */
public class MainActivityNew extends BaseActivity implements OpenFragment.OnFragmentInteractionListener, View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no main screen is alive;
     * callers must check for null.
     */
    public static MainActivityNew instance;

    private TextView titleT, selectCompanyT;
    private ViewPager vp;
    /**
     * The tab arrays are indexed by page position: 0 messages, 1 open, 2 personal, the same order
     * as frags.
     */
    private LinearLayout[] tabLLs;
    private ImageView[] tabImgs;
    private TextView[] tabTs;

    /**
     * grayImgIds and blueImgIds run parallel to the tab arrays; reordering one without the others
     * gives tabs the wrong icons.
     */
    private int[] grayImgIds = new int[]{R.drawable.tapbar_news_btn_normal, R.drawable.tapbar_kaimen_btn_normal, R.drawable.tapbar_my_btn_normal};
    private int[] blueImgIds = new int[]{R.drawable.tapbar_news_btn_selected, R.drawable.tapbar_kaimen_btn_selected, R.drawable.tapbar_my_btn_selected};

    public TextView redpointT;

    private Fragment[] frags;

    private ListView selectCompanyLV;
    /**
     * Built on the first call to selectCompanyInfo and reused after that.
     */
    private AlertDialog alertSelectCompany;

    private GeneralGetTask checkTask;
    private TaskCallBack checkCallback;
    /**
     * Set from a code "2" reply of the version check.
     */
    private Version version;

    /**
     * -1 means no tab is highlighted yet, so the first page selection has no previous tab to gray
     * out.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        // Set before the fragments are created, so code running during their setup can already
        // reach this activity.
        instance = this;

        initControls();
        // initDatas must run before init, because the page listener and the company picker read
        // Staticc.account.
        initDatas();
        init();

        // The pager starts on page 0, so moving to 1 fires onPageSelected: the open tab is
        // highlighted, its title set, and the first open-log upload runs.
        vp.setCurrentItem(1);

        checkVersion();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private void initControls() {
        titleT = (TextView) findViewById(R.id.main_title_T);
        selectCompanyT = (TextView) findViewById(R.id.main_selectCompany_T);
        selectCompanyT.setOnClickListener(this);

        vp = (ViewPager) findViewById(R.id.main_vp);
        tabLLs = new LinearLayout[]{(LinearLayout) findViewById(R.id.main_msg_LL), (LinearLayout) findViewById(R.id.main_open_LL), (LinearLayout) findViewById(R.id.main_my_LL)};
        tabImgs = new ImageView[]{(ImageView) findViewById(R.id.main_msg_Img), (ImageView) findViewById(R.id.main_open_Img), (ImageView) findViewById(R.id.main_my_Img)};
        tabTs = new TextView[]{(TextView) findViewById(R.id.main_msg_T), (TextView) findViewById(R.id.main_open_T), (TextView) findViewById(R.id.main_my_T)};

        redpointT = (TextView) findViewById(R.id.main_redpoint_T);
    }

    /**
     * Picks the active company by matching the stored AppKey against the account's list and falls
     * back to index 0 when the key is empty or absent from the list. Example: companies [A, B, C]
     * with the stored key equal to B's AppKey gives index 1; an unknown key gives A. With no
     * companies the stored key is cleared and Staticc.companyInfo stays null.
     */
    private void initDatas() {
        // Reset first so a company from an earlier session cannot survive when the account now has
        // no companies.
        Staticc.companyInfo = null;
        Staticc.account = JSON.parseObject(shared.readStr("KEY_Account"), Account.class);
        if (Staticc.account.CompanyInfo == null || Staticc.account.CompanyInfo.isEmpty()) {
            shared.writeStr("KEY_Appkey", "");
        } else {
            String appkey = shared.readStr("KEY_Appkey");
            int index = 0;
            if (!TextUtils.isEmpty(appkey)) {
                for (int i = 0; i < Staticc.account.CompanyInfo.size(); i++) {
                    if (appkey.equals(Staticc.account.CompanyInfo.get(i).AppKey)) {
                        index = i;
                        break;
                    }
                }
            }
            Staticc.companyInfo = Staticc.account.CompanyInfo.get(index);
        }
    }

    private void init() {
        frags = new Fragment[]{new MsgFragment(), new OpenFragment(), new MyFragment()};
        // A limit of length - 1 (2 here) keeps every page within reach of any other, so all three
        // fragments stay created while the screen lives.
        vp.setOffscreenPageLimit(frags.length - 1);
        vp.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the fragments built above instead of new ones, so the pager shows the
                // same objects whose instance fields the company picker updates.
                return frags[position];
            }

            @Override
            public int getCount() {
                return frags.length;
            }
        });

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page switch re-sends all stored open logs. A row is deleted only after the
                // server answers code "1" or "101", so any row still waiting is sent again on the next
                // switch.
                checkOpenLog();
                // Grays the previously selected tab before the new one turns blue.
                if (currentIndex != -1) {
                    tabImgs[currentIndex].setImageResource(grayImgIds[currentIndex]);
                    tabTs[currentIndex].setTextColor(getResources().getColor(R.color.gray));
                }
                tabImgs[position].setImageResource(blueImgIds[position]);
                tabTs[position].setTextColor(getResources().getColor(R.color.blue));
                currentIndex = position;
                // The company selector is shown only on the personal page, and only when the
                // account has at least one company.
                switch (currentIndex) {
                    case 0:
                        titleT.setText("消息");
                        selectCompanyT.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        titleT.setText("开门");
                        selectCompanyT.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        titleT.setText("我的");
                        if(Staticc.account.CompanyInfo != null && Staticc.account.CompanyInfo.size() > 0){
                            selectCompanyT.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * to0, to1 and to2 jump straight to a page without the scroll animation; the jump still fires
     * onPageSelected.
     */
    public void to0(View v) {
        vp.setCurrentItem(0, false);
    }

    public void to1(View v) {
        vp.setCurrentItem(1, false);
    }

    public void to2(View v) {
        vp.setCurrentItem(2, false);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_selectCompany_T:
                selectCompanyInfo();
                break;
        }
    }

    /**
     * The dialog is created once, but the adapter and click listener are set again on every call,
     * so the list always shows the current Staticc.account.CompanyInfo.
     */
    public void selectCompanyInfo() {
        if (alertSelectCompany == null) {
            View v = inflater.inflate(R.layout.alert_select, null);
            selectCompanyLV = (ListView) v.findViewById(R.id.alertSelect_lv);
            alertSelectCompany = new AlertDialog.Builder(this).setView(v).create();
            alertSelectCompany.setCanceledOnTouchOutside(true);
        }
        alertSelectCompany.show();

        selectCompanyLV.setAdapter(new BaseAdapter() {
            class Tag {
                TextView text;
            }

            // Holder of the row being bound; getView reuses it across calls instead of keeping one
            // per row.
            private Tag tag;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // New rows cache their TextView in the view tag, so recycled rows skip
                // findViewById.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }

                CompanyInfo info = Staticc.account.CompanyInfo.get(position);
                tag.text.setText(info.CompanyName);

                return convertView;
            }

            @Override
            public int getCount() {
                // A null company list gives an empty dialog instead of a failure.
                if (Staticc.account.CompanyInfo == null) return 0;
                return Staticc.account.CompanyInfo.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
        });
        selectCompanyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen company becomes global state and its AppKey is saved, so initDatas
                // selects it again on the next launch.
                alertSelectCompany.dismiss();
                Staticc.companyInfo = Staticc.account.CompanyInfo.get(position);
                String appkey = Staticc.companyInfo.AppKey;
                shared.writeStr("KEY_Appkey", appkey);

                // Each fragment is refreshed only if it exists; a fragment not yet created skips
                // the update.
                if (MsgFragment.instance != null) {
                    MsgFragment.instance.getData("-1", true);
                }

                if (OpenFragment.instance != null) {
                    OpenFragment.instance.refresh();
                    OpenFragment.instance.companyNameT.setText(Staticc.companyInfo.CompanyName);
                    OpenFragment.instance.selectKeyT.setText("");
                    OpenFragment.instance.changeBgImg();
                }

                if (MyFragment.instance != null) {
                    MyFragment.instance.companyName.setText(Staticc.companyInfo.CompanyName);
                    MyFragment.instance.showHide();
                }
            }
        });
    }


    /**
     * The database read runs on an xUtils background task, and each stored row gets its own POST.
     * Any exception, such as a failed query, is dropped, so that round simply uploads nothing.
     */
    private void checkOpenLog() {
        x.task().run(new Runnable() {
            @Override
            public void run() {

                try {
                    List<OpenLog> logList = MyDB.getDB().selector(OpenLog.class).findAll();
                    if (logList != null && !logList.isEmpty()) {
                        for (OpenLog log : logList
                                ) {
                            uploadLog(log);
                        }
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Builds the POST from the stored row plus the AppKey and OrganizationId of the company
     * selected now, not one saved with the row, and the device id as ClientId. The callback
     * deletes the row by id once the reply reports success.
     */
    private void uploadLog(final OpenLog openLog) {
        String imei = DeviceUtil.getDeviceId(context);

        TaskCallBack callBack = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result, String msg) {
                // A null context means the activity is gone, so the reply is ignored.
                if (context == null) return;
                hidePopTip();
                if (result != null) {
                    Normal_Result normal_result = (Normal_Result) result;
                    String resultCode = normal_result.Code;
                    // "101" (accepted as the day's first punch) counts as uploaded too, as in OpenFragment.
                    if ("1".equals(resultCode) || "101".equals(resultCode)) {
                        Logg.e("MainNew", "上传成功");
                        // A row whose id is 0 is not deleted.
                        if (openLog.id != 0) {
                            try {
                                WhereBuilder builder = WhereBuilder.b();
                                builder.and("id", "=", openLog.id);
                                MyDB.getDB().delete(OpenLog.class, builder);
                                Logg.e("MainNew", "删除成功");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                hidePopTip();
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
        params.putString("ClientId", imei);
        params.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        params.putString("OpenTime", openLog.OpenTime);
        GeneralPostTask generalPostTask = new GeneralPostTask(null, null, context, params,
                NetConst.ServerIP + "/LogService/http/AddEmployeeKeyLogByPost", Normal_Result.class, callBack);
        generalPostTask.execute();
    }

    /**
     * True for 500 ms after a first back press; a second press inside that window closes the
     * screen.
     */
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed without effect while OpenFragment's popup is showing.
            if (OpenFragment.instance != null && OpenFragment.instance.popTip != null && OpenFragment.instance.popTip.isShowing()) {
                return true;
            }

            if (!isExit) {
                Toastt.shortToast(this, "双击返回键退出");
                isExit = true;
                // Clears the flag after 500 ms, so presses further apart only show the hint again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 500);
            } else {
                finish();
                // Cancels the hint toast so it does not stay on screen after the activity
                // finishes.
                Toastt.cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cancels any pending toast when the screen leaves the foreground.
        Toastt.cancel();
        super.onPause();
    }


    /**
     * Sends the local version code with appType "1". A reply code of "2" with a Value stores it
     * and shows the update dialog; code "1" and anything else do nothing.
     */
    private void checkVersion() {
        checkCallback = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result, String msg) {
                if (context == null) return;
                // Ignores replies to a check whose callback has since been replaced by a newer
                // one.
                if (checkCallback != this) return;
                if (result != null) {
                    Update_Result update_result = (Update_Result) result;
                    String code = update_result.Code;
                    if ("2".equals(code)) {
                        if (update_result.Value != null) {
                            version = update_result.Value;
                            showAlertUpdate(version.VersionName, version.Url);
                        }
                    } else if ("1".equals(code)) {

                    }
                }
            }

            @Override
            public void onCancel() {

            }
        };
        Bundle params = new Bundle();
        params.putString("LocalVersion", VersionUtil.getVersionCode(this) + "");
        params.putString("appType", "1");
        checkTask = new GeneralGetTask(null, null, context, params, NetConst.ServerIP, "/SystemService/http/AppGetVersion", Update_Result.class, checkCallback);
        checkTask.execute();
    }

    /**
     * The positive button opens the server's URL with ACTION_VIEW, so whatever app handles that
     * link does the download; cancelling only closes the dialog.
     */
    private void showAlertUpdate(String versionName, final String url) {
        new android.app.AlertDialog.Builder(this).setMessage("发现新版本：" + versionName).setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }).setNegativeButton("取消", null).setCancelable(true).create().show();
    }


    /**
     * Request codes let onRequestPermissionsResult tell the two requests apart; only the location
     * grant has a follow-up step.
     */
    private static final int REQUEST_COARSE_LOCATION = 0;
    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Audio is checked on every resume and location on every start, so a denied permission is
     * asked for again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mayRequestAudio();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mayRequestLocation();
    }

    /**
     * Below Android M permissions are granted at install, so nothing is requested. The rationale
     * check only logs; the request is sent either way.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void mayRequestAudio() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Logg.e("DeviceActivity", "获取录音权限");
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void mayRequestLocation() {
        // With location already granted the GPS check runs at once; otherwise it waits for a grant
        // in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Logg.e("DeviceActivity", "获取位置权限");
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
            } else {
                startGps();
            }
        }
    }

    /**
     * Runs only on API level N_MR1 and above. When no location provider is on, the dialog either
     * opens the location settings screen or closes this activity.
     */
    private void startGps() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        if (!isGpsEnable(context)) {
            Logg.e("tAG", "startGps==================>startGpsstartGpsstartGpsstartGpsstartGps");
            new AlertDialog.Builder(context).setMessage("进行蓝牙扫描请打开GPS")
                    .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(i, 1);
                        }
                    }).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }
    }

    /**
     * Either provider counts: network location alone is enough to skip the GPS prompt.
     */
    private boolean isGpsEnable(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before reading the first entry.
        if (requestCode == REQUEST_COARSE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startGps();
        }
    }
}
