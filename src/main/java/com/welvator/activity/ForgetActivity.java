/*
 * Resets a password in two steps. getCode sends the entered mobile number to AppGetPwdCode to
 * request a verification code. commit validates the form and sends the number, both password
 * fields hashed with MD5, and the code to AppForgetPwd. Each step keeps its latest callback in a
 * field, and onPost acts only if it is still that callback, the activity is alive and the progress
 * tip is still showing. Code "1" means success and "2" an unknown mobile number; any other code
 * shows the server's Message, and a successful commit finishes the activity.
 */
package com.welvator.activity;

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
 * 忘记密码
 */
@ContentView(R.layout.activity_forget)
public class ForgetActivity extends BaseActivity {

    @ViewInject(R.id.forget_tel_E)
    private EditText telE;
    @ViewInject(R.id.forget_get_B)
    private Button getB;
    @ViewInject(R.id.forget_confirmpwd_E)
    private EditText confirmE;
    @ViewInject(R.id.forget_newpwd_E)
    private EditText newpwdE;
    @ViewInject(R.id.forget_code_E)
    private EditText codeE;
    @ViewInject(R.id.forget_commit_B)
    private Button commitB;

    /**
     * Kept in fields so each step's onPost can compare itself with the most recent callback of
     * that step.
     */
    private GeneralGetTask getCodeTask;
    private GeneralGetTask commitTask;
    private TaskCallBack getCodeCallback;
    private TaskCallBack commitCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
    }

    @Event(R.id.forget_back_B)
    private void back(View v) {
        finish();
    }

    @Event(R.id.forget_get_B)
    private void getCode(View v) {
        String tel = telE.getText().toString();
        if (TextUtils.isEmpty(tel)) {
            Toastt.shortToast(ForgetActivity.this, "请输入手机号");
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
            public void onPost(Object object, String msg) {
                // Drops stale results. A newer tap replaces getCodeCallback, and a tip that was
                // dismissed or replaced leaves popTip not showing; in either case the response is
                // ignored.
                if (context == null || popTip == null || !popTip.isShowing() || getCodeCallback != this) {
                    return;
                }
                hidePopTip();
                if (object == null) {
                    // On a null result this step also shows an error tip that closes by itself
                    // after 1500 ms.
                    showPopTip(commitB, R.layout.poptip_error, "网络错误", true);
                    Toastt.shortToast(context, "网络错误");
                } else {
                    Normal_Result normal_result = (Normal_Result) object;
                    if ("1".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "请注意查收");
                    } else if ("2".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "手机号不存在");
                    } else {
                        Toastt.shortToast(context, normal_result.Message);
                    }
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("Mobile", tel);
        // GeneralGetTask takes the server address and the endpoint path as separate arguments,
        // unlike the post task, which gets them already joined.
        getCodeTask = new GeneralGetTask(null, null, context, bundle, NetConst.ServerIP, "/UserService/http/AppGetPwdCode", Normal_Result.class, getCodeCallback);
        getCodeTask.execute();

    }

    @Event(R.id.forget_commit_B)
    private void commit(View v) {
        String tel = telE.getText().toString();
        // The checks run in order: tel, new password, confirmation, code, match, then format. The
        // first failure shows a toast and returns without sending a request.
        if (TextUtils.isEmpty(tel)) {
            Toastt.shortToast(ForgetActivity.this, "请输入手机号");
            return;
        }
        String newpwd = newpwdE.getText().toString();
        if (TextUtils.isEmpty(newpwd)) {
            Toastt.shortToast(ForgetActivity.this, "请输入新密码");
            return;
        }
        String confirm = confirmE.getText().toString();
        if (TextUtils.isEmpty(confirm)) {
            Toastt.shortToast(ForgetActivity.this, "请输入密码");
            return;
        }
        String code = codeE.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toastt.shortToast(ForgetActivity.this, "请输入验证码");
            return;
        }
        if (!newpwd.equals(confirm)) {
            Toastt.shortToast(context, "密码不一致");
            return;
        }
        // Must match the whole string, 6 to 20 ASCII letters or digits: "abc123" passes, while
        // "abc12" (five characters) and "abc_123" fail. confirm needs no separate check because it
        // must already equal newpwd.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]{6,20}");
        if (!pattern.matcher(newpwd).matches()) {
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
            public void onPost(Object object, String msg) {
                // Same staleness and lifecycle guard as in getCode, applied to commitCallback.
                if (context == null || popTip == null || !popTip.isShowing() || commitCallback != this) {
                    return;
                }
                hidePopTip();

                if (object == null) {
                    Toastt.shortToast(context, "网络错误");
                } else {
                    Normal_Result normal_result = (Normal_Result) object;
                    if ("1".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "修改成功");
                        // The activity finishes only on success, so after a failed attempt the
                        // form stays filled for another try.
                        finish();
                    } else if ("2".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "手机号不存在");
                    } else {
                        Toastt.shortToast(context, normal_result.Message);
                    }
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("Mobile", tel);
        // Each field is hashed separately, so after the local match check the server receives two
        // equal digests.
        bundle.putString("Pwd1", MD5.encrypt(newpwd));
        bundle.putString("Pwd2", MD5.encrypt(confirm));
        bundle.putString("Code", code);
        commitTask = new GeneralGetTask(null, null, context, bundle, NetConst.ServerIP, "/UserService/http/AppForgetPwd", Normal_Result.class, commitCallback);
        commitTask.execute();
    }

}
