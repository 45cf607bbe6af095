/*
 * Registration screen: the user enters a phone number, asks the server for a verification code,
 * then submits the number, a password typed twice and the code. Views and tap handlers are bound
 * by xUtils annotations. Each request builds a fresh TaskCallBack, stores it in a field and hands
 * it to a new GeneralGetTask. The stored field lets a callback tell whether it still belongs to
 * the latest request. A successful registration closes the screen.
 */
package com.welvator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.MD5;
import com.bratetix.u.Toastt;

import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册页
 */

@ContentView(R.layout.activity_regist)
public class RegistActivity extends BaseActivity {

    @ViewInject(R.id.regist_tel_E)
    private EditText telE;
    @ViewInject(R.id.regist_newpwd_E)
    private EditText newpwdE;
    @ViewInject(R.id.regist_confirmpwd_E)
    private EditText confirmE;
    @ViewInject(R.id.regist_code_E)
    private EditText codeE;
    @ViewInject(R.id.regist_commit_B)
    private Button commitB;
    @ViewInject(R.id.regist_get_B)
    private Button getB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds the @ViewInject fields and @Event methods to this activity; the EditText fields
        // stay null until this runs.
        x.view().inject(this);

    }

    @Event(R.id.regist_back_Img)
    private void back(View v) {
        finish();
    }

    @Event(R.id.regist_get_B)
    private void getCode(View v) {
        String mobile = telE.getText().toString();
        // Only emptiness is checked here; the number's format is left to the server.
        if (TextUtils.isEmpty(mobile)) {
            Toastt.shortToast(this, "请输入手机号");
            return;
        }

        getCodeCallback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(commitB, R.layout.poptip_pro, "正在获取", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object data, String msg) {
                // A reply is dropped unless the progress tip is still open and this callback is
                // still the one stored in getCodeCallback. A second tap that starts a new request
                // therefore turns the first request's reply into a no-op.
                if (context != null && popTip != null && popTip.isShowing() && getCodeCallback == this) {
                    hidePopTip();
                    // A null result is treated as a network failure. Otherwise Code "1" means the
                    // code was sent, and any other Code shows the server's Message.
                    if (data == null) {
                        showPopTip(commitB, R.layout.poptip_error, "网络错误", true);
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        Normal_Result result = (Normal_Result) data;
                        if ("1".equals(result.Code)) {
                            Toastt.shortToast(context, "请注意查收");
                        } else {
                            Toastt.shortToast(context, result.Message);
                        }
                    }
                }
            }
        };

        Bundle params = new Bundle();
        params.putString("Mobile", mobile);
        // The number travels as the "Mobile" parameter to the code endpoint, and the reply is
        // parsed into Normal_Result.
        getCodeTask = new GeneralGetTask(null, null, context, params, NetConst.ServerIP, "/UserService/http/AppGetRegCode", Normal_Result.class, getCodeCallback);
        getCodeTask.execute();
    }

    @Event(R.id.regist_agree_T)
    private void agree(View v) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("KEY_WEB_TITLE", "用户协议");
        intent.putExtra("KEY_WEB_HIDESHARE", true);
        intent.putExtra("KEY_WEB_URL", NetConst.Agreement);
        startActivity(intent);
    }

    @Event(R.id.regist_commit_B)
    private void commit(View v) {
        String mobile = telE.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toastt.shortToast(this, "请输入手机号");
            return;
        }

        String pwd_new = newpwdE.getText().toString();
        if (TextUtils.isEmpty(pwd_new)) {
            Toastt.shortToast(this, "请输入新密码");
            return;
        }

        String confirm = confirmE.getText().toString();
        if (TextUtils.isEmpty(confirm)) {
            Toastt.shortToast(this, "请输入密码");
            return;
        }

        String code = codeE.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toastt.shortToast(this, "请输入验证码");
            return;
        }

        // Fields are checked in this order: mobile, new password, confirmation, code, then
        // equality. Only the first problem found is reported.
        if (!pwd_new.equals(confirm)) {
            Toastt.shortToast(context, "密码不一致");
            return;
        }

        // The whole password must be 6 to 20 ASCII letters or digits: "abc123" passes, "abc12" is
        // too short and "abc_123" fails on the underscore. Only pwd_new is tested, which suffices
        // because confirm was just required to equal it.
        Pattern pwdPattern = Pattern.compile("[a-zA-Z0-9]{6,20}");
        if (!pwdPattern.matcher(pwd_new).matches()) {
            Toastt.shortToast(context, "密码需要为6~20位字母或数字");
            return;
        }

        commitCallback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(commitB, R.layout.poptip_pro, "正在提交", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object data, String msg) {
                if (context != null && popTip != null && popTip.isShowing() && commitCallback == this) {
                    hidePopTip();
                    if (data == null) {
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        Normal_Result result = (Normal_Result) data;
                        // Code "1" closes the screen, "2" reports that the number is already
                        // registered, and anything else shows the server's Message.
                        if ("1".equals(result.Code)) {
                            Toastt.shortToast(context, "注册成功");
                            finish();
                        } else if ("2".equals(result.Code)) {
                            Toastt.shortToast(context, "手机号已存在");
                        } else {
                            Toastt.shortToast(context, result.Message);
                        }
                    }
                }
            }
        };

        Bundle params = new Bundle();
        params.putString("Mobile", mobile);
        // Both passwords are sent through MD5.encrypt rather than as typed; the code is sent as
        // entered.
        params.putString("Pwd1", MD5.encrypt(pwd_new));
        params.putString("Pwd2", MD5.encrypt(confirm));
        params.putString("Code", code);
        commitTask = new GeneralGetTask(null, null, context, params, NetConst.ServerIP, "/UserService/http/AppUserRegister", Normal_Result.class, commitCallback);
        commitTask.execute();
    }

    /**
     * These fields hold the latest request of each kind. The callbacks compare themselves with
     * these fields to ignore superseded replies.
     */
    private GeneralGetTask getCodeTask;
    private TaskCallBack getCodeCallback;
    private GeneralGetTask commitTask;
    private TaskCallBack commitCallback;
}
