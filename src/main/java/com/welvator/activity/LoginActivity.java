/*
 * Manual sign-in screen: it sends the entered account and the MD5 of the password to the login
 * service. On success it stores the credentials and account for later auto-login, picks a company
 * and opens the main screen. commit builds the request and its callback; a successful result sets
 * Staticc.account. jump and selectCompanyInfo read that account to decide whether a company must
 * be chosen and whether to warn about an unfamiliar device. A global layout listener scrolls the
 * root so the commit button stays above the soft keyboard, and the back key needs two presses
 * within 500 ms to leave.
 */
package com.welvator.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.CompanyInfo;
import com.welvator.bean.Login_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.DeviceUtil;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the first back press and cleared 500 ms later; a second press while it is true
     * finishes the activity.
     */
    private boolean isExit = false; //是否点过一次推出的标志
    private View rootV;
    private EditText accountE;
    private EditText pwdE;
    private TextView forgetT;
    private TextView registT;
    private Button commitB;

    /**
     * Holds the most recent callback; onPost compares against it so a reply to an earlier attempt
     * is dropped.
     */
    private TaskCallBack loginCallback;
    private GeneralGetTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        rootV= $(null,R.id.login_root_V);
        accountE = $(null, R.id.login_account_E);
        pwdE = $(null, R.id.login_pwd_E);
        forgetT = $(null, R.id.login_forget_T);
        registT = $(null, R.id.login_regist_T);
        commitB = $(null, R.id.login_commit_B);

        forgetT.setOnClickListener(this);
        registT.setOnClickListener(this);
        commitB.setOnClickListener(this);
        addLayoutListener(rootV,commitB);

        //申请所需
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }

        // Both fields are cleared on each creation so no earlier input is shown.
        accountE.setText("");
        pwdE.setText("");
    }

    //键盘弹起时滚动main，使scroll可见
    public void addLayoutListener(final View main, final View scroll) {
        // The listener runs on every layout pass, so it both scrolls up when the keyboard opens
        // and back to 0 when it closes.
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        // 1、获取main在窗体的可视区域
                        main.getWindowVisibleDisplayFrame(rect);
                        // 2、获取main在窗体的不可视区域高度
                        // 在键盘没有弹起时，main.getRootView().getHeight()调节度应该跟rect.bottom高度一样
                        // 所以 main.getRootView().getHeight()-rec.bottom = 0
                        int mainInvisibleHeight = main.getRootView()
                                .getHeight() - rect.bottom;
                        // 3、不可见区域大于200：说明键盘弹起了
                        if (mainInvisibleHeight > 200) {
                            // Example: a root height of 1920 and a visible bottom of 1100 leave
                            // 820 hidden pixels, above the 200 threshold. With the button top at
                            // 1000 and its height 150, the root scrolls by 1000 + 150 - 1100 = 50,
                            // so the button's bottom meets the keyboard edge.
                            int[] location = new int[2];
                            // 4、获取scroll的窗体坐标
                            scroll.getLocationInWindow(location);
                            // 5、计算main需要滚动的高度
                            int scrollHeight = (location[1] + scroll.getHeight()) - rect.bottom;
                            // 6、滚动main
                            main.scrollTo(0, scrollHeight);
                        } else {
                            // 7、键盘收起, 滚动回原位
                            main.scrollTo(0, 0);
                        }
                    }
                });
    }

    /**
     * 根据id获取控件
     * @param root Activity可以传入null，用内部方法; 否则在root中查找
     * @param xmlId 控件id
     */
    private <T> T $(View root, int xmlId) {
        // The cast is unchecked and T is inferred from the assignment target, so a mismatched
        // field type fails with ClassCastException at the caller's assignment rather than here.
        return (T) (root == null ? findViewById(xmlId) : root.findViewById(xmlId));
    }

    @Override
    public void onClick(View view) {
        // Ids not listed are ignored; only the three registered views use this listener.
        switch (view.getId()) {
            case R.id.login_commit_B://登录
                commit();
                break;
            case R.id.login_forget_T://忘记密码
                startActivity(new Intent(context, ForgetActivity.class));
                break;
            case R.id.login_regist_T://注册
                startActivity(new Intent(context, RegistActivity.class));
                break;
        }
    }

    /**
     * 登录
     */
    private void commit() {
        final String account = accountE.getText().toString();
        final String pwd = pwdE.getText().toString();

        // Empty input is rejected locally with a toast, and no request is sent.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            Toastt.shortToast(this, "账户信息不完整");
            return;
        }

        loginCallback = new TaskCallBack() {

            @Override
            public void onPre() {
                // onPost checks for this progress tip below; if it has been dismissed, the reply
                // is treated as abandoned.
                showPopTip(accountE, R.layout.poptip_pro, "正在登录", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object obj, String msg) {
                // A reply is handled only while the context exists, the progress tip is still
                // showing and this callback is still the latest one.
                if (context == null || popTip == null || !popTip.isShowing() || loginCallback != this) return;
                hidePopTip();
                // A null result means the request itself failed; it is shown as a network error
                // and the user stays on this screen.
                if (obj == null) {
                    showPopTip(accountE, R.layout.poptip_error, "网络错误", true);
                } else {
                    Login_Result result = (Login_Result) obj;
                    if ("1".equals(result.Code)) {
                        Account account1 = result.Value;
                        if (account1 == null) {
                            showPopTip(accountE, R.layout.poptip_error, "服务器正在维护", true);
                        } else {
                            //登录成功
                            shared.writeStr("KEY_LoginID", account);
                            shared.writeStr("KEY_Password", MD5.encrypt(pwd));
                            shared.writeStr("KEY_Account", JSON.toJSONString(account1));
                            Staticc.account = account1;
                            jump();
                        }
                    } else {
                        // Any code other than "1" shows the server's own Message text.
                        showPopTip(accountE, R.layout.poptip_error, result.Message, true);
                    }
                }
            }
        };

        // The account is URL-encoded because it forms a path segment; the MD5 digest is appended
        // directly.
        String url=NetConst.ServerIP+"/UserService/http/AppLogin/"+Uri.encode(account)+"/"+MD5.encrypt(pwd);

        loginTask = new GeneralGetTask(null, null, context, null,
                url, "", Login_Result.class, loginCallback);
        loginTask.execute();
    }

    private AlertDialog alertSelectCompany;//单位选择对话框
    private ListView selectCompanyLV;

    private void jump() {
        // Branches on how many companies the account has. With none, the main screen opens without
        // a chosen company; a single one is chosen automatically; more than one opens the picker
        // dialog.
        if (Staticc.account.CompanyInfo == null || Staticc.account.CompanyInfo.isEmpty()) {
            startActivity(new Intent(context, MainActivityNew.class));
            finish();
        } else if (Staticc.account.CompanyInfo.size() == 1) {
            Staticc.companyInfo = Staticc.account.CompanyInfo.get(0);
            // The chosen company's AppKey is persisted under KEY_Appkey.
            String appKey = Staticc.companyInfo.AppKey;
            shared.writeStr("KEY_Appkey", appKey);

            String deviceId = DeviceUtil.getDeviceId(context);//获取当前设备id
            // The warning appears only when both the company's last client id and this device's id
            // are known and differ; an empty LastClientId skips it. In the warning case, the main
            // screen opens only after the user acknowledges the dialog.
            if (!TextUtils.isEmpty(Staticc.companyInfo.LastClientId) && !TextUtils.isEmpty(deviceId) && !Staticc.companyInfo.LastClientId.equals(deviceId)) {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("您在非常用设备上登录,考勤记录将标示为异常")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(context, MainActivityNew.class));
                                finish();
                            }
                        }).show();
            } else {
                startActivity(new Intent(context, MainActivityNew.class));
                finish();
            }
        } else {
            selectCompanyInfo();
        }
    }

    public void selectCompanyInfo() {
        // The dialog and its list view are built once and reused on later calls; the adapter and
        // click listener are set again on each call.
        if (alertSelectCompany == null) {
            View view = inflater.inflate(R.layout.alert_select, null);
            selectCompanyLV = (ListView) view.findViewById(R.id.alertSelect_lv);
            alertSelectCompany = new AlertDialog.Builder(LoginActivity.this)
                    .setView(view)
                    .create();
            alertSelectCompany.setCanceledOnTouchOutside(true);
        }
        alertSelectCompany.show();

        selectCompanyLV.setAdapter(new BaseAdapter() {

            class Tag {
                TextView text;
            }

            private Tag tag;

            @Override
            public int getCount() {
                // A null list gives a count of 0, so the dialog shows empty instead of failing.
                return Staticc.account.CompanyInfo == null ? 0 : Staticc.account.CompanyInfo.size();
            }

            // getItem and getItemId are not consulted; the click listener indexes
            // Staticc.account.CompanyInfo directly by position.
            @Override
            public Object getItem(int i) {return null;}

            @Override
            public long getItemId(int i) {return 0;}

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled rows keep their Tag holder, so the TextView lookup happens only when a
                // row is first inflated; the shared tag field is reassigned before each use.
                if (view == null) {
                    view = inflater.inflate(R.layout.item_alert_select, null);

                    tag = new Tag();
                    tag.text = (TextView) view.findViewById(R.id.itemAlertSelect_Text);

                    view.setTag(tag);
                } else {
                    tag = (Tag) view.getTag();
                }

                CompanyInfo s = Staticc.account.CompanyInfo.get(i);
                tag.text.setText(s.CompanyName);

                return view;
            }

        });

        selectCompanyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a row repeats the single-company path of jump with the chosen entry.
                alertSelectCompany.dismiss();
                Staticc.companyInfo = Staticc.account.CompanyInfo.get(i);
                String appKey = Staticc.companyInfo.AppKey;
                shared.writeStr("KEY_Appkey", appKey);

                String deviceId = DeviceUtil.getDeviceId(context);//获取当前设备id
                if (!TextUtils.isEmpty(Staticc.companyInfo.LastClientId) && !TextUtils.isEmpty(deviceId) && !Staticc.companyInfo.LastClientId.equals(deviceId)) {
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("您在非常用设备上登录,考勤记录将标示为异常")
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(context, MainActivityNew.class));
                                    finish();
                                }
                            }).show();
                } else {
                    startActivity(new Intent(context, MainActivityNew.class));
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every back press, so the default finish never runs; leaving
        // happens only through the second press below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                Toastt.shortToast(this, "双击返回键退出");
                isExit = true;
                // The flag resets after 500 ms, so presses further apart than that each count as a
                // first press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 500);
            } else {
                finish();
                Toastt.cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
