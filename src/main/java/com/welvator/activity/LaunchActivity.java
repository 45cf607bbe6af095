/*
 * Splash screen that shows a first-run agreement prompt, then tries an automatic login from stored
 * credentials while a minimum display timer runs. It then opens either the login screen or the
 * main screen. showAgreement starts both the autoLogin request and the delayed timer. Each records
 * its part in a shared field (classToJump from the login result, timeOut from the timer) and then
 * calls jump, which navigates only once both are set. The handler is cleared on destroy so a
 * pending timer cannot navigate afterwards.
 */
package com.welvator.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.Login_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.bratetix.u.DataShared;
import com.welvator.util.DialogUtil;
import com.welvator.util.Staticc;

/**启动界面*/
public class LaunchActivity extends BaseActivity {

    /**
     * Minimum time in milliseconds the splash stays visible, counted from when the timer is
     * posted.
     */
    private final long TIME = 1200;
    private boolean timeOut = false;    //是否达到最小等待时间
    private Handler handler = new Handler();
    private View contentV;

    /**
     * Target chosen by the login outcome; it stays null until autoLogin decides, so jump does
     * nothing before then.
     */
    private Class classToJump;          //跳转的Acitivity

    private TaskCallBack loginCallback;
    private GeneralGetTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the task already holds other activities and this start came from the launcher's
        // MAIN intent, the activity finishes at once without layout or login, leaving the existing
        // activities as they were.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_launch);

        contentV = findViewById(R.id.launch_content);

        showAgreement();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending minimum-time runnable so it cannot call jump and startActivity after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private String loginId;
    private String pwd;
    private String account;
    
    /**自动登录*/
    private void autoLogin() {
        // The stored password is the MD5 digest that LoginActivity writes, so it goes into the
        // request as is; KEY_Account holds the last account as JSON and serves as a fallback
        // below.
        loginId = new DataShared(this).readStr("KEY_LoginID");
        pwd = new DataShared(this).readStr("KEY_Password");
        account = new DataShared(this).readStr("KEY_Account");
        // Without stored credentials there is nothing to send, so the login screen is chosen
        // directly; navigation still waits for timeOut.
        if (TextUtils.isEmpty(loginId) || TextUtils.isEmpty(pwd)) {
            classToJump = LoginActivity.class;
            jump();
        } else {
            loginCallback = new TaskCallBack() {

                @Override
                public void onPre() {
                }

                @Override
                public void onCancel() {
                    hidePopTip();
                }

                @Override
                public void onPost(Object obj, String msg) {
                    // Results that arrive after the context is gone, or that belong to a replaced
                    // callback, are ignored.
                    if (context == null || loginCallback != this) return;
                    hidePopTip();
                    // A null result means the request failed; with a cached account the user still
                    // goes to the main screen, otherwise to login. For example, a failed request
                    // with KEY_Account non-empty gives MainActivityNew.
                    if (obj == null) {
                        classToJump = TextUtils.isEmpty(account) ? LoginActivity.class : MainActivityNew.class;
                        jump();
                    } else {
                        Login_Result result = (Login_Result) obj;
                        if ("1".equals(result.Code)) {
                            Account account = result.Value;
                            if (account == null) {
                                // The local variable account shadows the field, so the outer class
                                // name is needed to reach the cached JSON string.
                                classToJump = TextUtils.isEmpty(LaunchActivity.this.account) ? LoginActivity.class : MainActivityNew.class;
                                jump();
                            } else {
                                //登录成功
                                shared.writeStr("KEY_Account", JSON.toJSONString(account));
                                Staticc.account = account;
                                classToJump = MainActivityNew.class;
                                jump();
                            }
                        } else {
                            // A code other than "1" means the server rejected the stored
                            // credentials, so the user must sign in again.
                            classToJump = LoginActivity.class;
                            jump();
                        }
                    }
                }
            };

            String url = NetConst.ServerIP + "/UserService/http/AppLogin/" + Uri.encode(loginId) + "/" + pwd;
            loginTask = new GeneralGetTask(null, null, LaunchActivity.this, null,
                    url, "", Login_Result.class, loginCallback);
            loginTask.execute();
        }
    }

    /**跳转*/
    private void jump() {
        // Both conditions must hold. Example: if login answers after 300 ms, classToJump is set
        // while timeOut is false, so nothing happens until the timer at 1200 ms calls jump. If
        // login takes 2000 ms, the timer finds classToJump null and the login callback navigates
        // instead.
        if (timeOut) {
            if (classToJump != null) {
                startActivity(new Intent(LaunchActivity.this, classToJump));
                finish();
            }
        }
    }

    private void showAgreement() {
        final SharedPreferences preferences = getSharedPreferences("PowerGo", Context.MODE_PRIVATE);
        // The flag defaults to true, so the agreement dialog appears until the user accepts once.
        if (preferences == null || preferences.getBoolean("isFirstOpen", true)) {
            DialogUtil.getInstance().showDialogTwo(LaunchActivity.this, new DialogUtil.DialogClickListener() {
                @Override
                public void doNegativeClick(Dialog d) {
                    // Declining the agreement finishes the activity without starting login or the
                    // timer.
                    finish();
                }

                @Override
                public void doServiceAgreementClick(Dialog d) {
                    Intent intent=new Intent(context,WebActivity.class);
                    intent.putExtra("KEY_WEB_TITLE","服务协议");
                    intent.putExtra("KEY_WEB_HIDESHARE",true);
                    intent.putExtra("KEY_WEB_URL","http://service.vendor.example/");
                    startActivity(intent);
                }

                @Override
                public void doPrivacyAgreementClick(Dialog d) {
                    Intent intent=new Intent(context,WebActivity.class);
                    intent.putExtra("KEY_WEB_TITLE","隐私政策");
                    intent.putExtra("KEY_WEB_HIDESHARE",true);
                    intent.putExtra("KEY_WEB_URL","http://privacy.vendor.example");
                    startActivity(intent);
                }

                @Override
                public void doPositiveClick(Dialog d) {
                    // commit writes synchronously, so the flag is stored before login begins; the
                    // timer starts only after acceptance, so the minimum wait counts from then.
                    preferences.edit().putBoolean("isFirstOpen", false).commit();
                    autoLogin();
                    //等待一段时间
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeOut = true;
                            jump();
                        }
                    }, TIME);
                }
            }).show();
        } else {
            autoLogin();
            //等待一段时间
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeOut = true;
                    jump();
                }
            }, TIME);
        }
    }

}
