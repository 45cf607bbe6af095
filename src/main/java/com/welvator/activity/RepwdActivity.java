/*
 * Password change screen for the signed-in account held in Staticc.account. It shows a masked
 * phone number and checks the old, new and confirmation fields. It then sends the account ID with
 * the MD5-encoded old and new passwords as path segments of a GET URL. On success the stored
 * password in shared preferences is replaced to match the new one, and the screen closes.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.util.regex.Pattern;

/**
 * 修改登录密码
 */

public class RepwdActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImg;
    private TextView telT;
    private EditText oldE, newE, confirmE;
    private Button commitB;
    private TaskCallBack commitCallback;
    private GeneralGetTask commitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repwd);

        backImg = (ImageView) findViewById(R.id.repwd_back_Img);
        backImg.setOnClickListener(this);

        telT = (TextView) findViewById(R.id.repwd_tel_T);
        // Staticc.account must be set before this screen opens. The raw LoginID is shown first and
        // replaced below when it can be masked.
        telT.setText(Staticc.account.LoginID);
        String tel = Staticc.account.LoginID;
        // Only an 11-character ID is masked, keeping its first three and last four characters:
        // "13812345678" becomes "138****5678". IDs of other lengths stay unmasked.
        if (tel != null && tel.length() == 11) {
            String split = tel.substring(0, 3) + "****" + tel.substring(7, 11);
            telT.setText(split);
        }

        oldE = (EditText) findViewById(R.id.repwd_old);
        newE = (EditText) findViewById(R.id.repwd_new);
        confirmE = (EditText) findViewById(R.id.repwd_confirm);

        // The commit button is wired by ID without being kept in a field.
        findViewById(R.id.repwd_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.repwd_back_Img:
                finish();
                break;
            case R.id.repwd_commit:
                commit();
                break;
        }
    }

    private void commit() {
        String pwd = oldE.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            Toastt.shortToast(context, "请输入旧密码");
            return;
        }

        final String newStr = newE.getText().toString();
        if (TextUtils.isEmpty(newStr)) {
            Toastt.shortToast(context, "请输入新密码");
            return;
        }

        String confirm = confirmE.getText().toString();
        if (TextUtils.isEmpty(confirm)) {
            Toastt.shortToast(context, "请确认密码");
            return;
        }

        if (!newStr.equals(confirm)) {
            Toastt.shortToast(context, "密码不一致");
            return;
        }

        // The rule is 6 to 20 letters or digits, the same as on the registration screen. It is
        // tested on the new password only, since confirm must already equal it.
        Pattern pwdPattern = Pattern.compile("[a-zA-Z0-9]{6,20}");
        if (!pwdPattern.matcher(newStr).matches()) {
            Toastt.shortToast(context, "密码需要为6~20位字母或数字");
            return;
        }

        commitCallback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(oldE, R.layout.poptip_pro, "正在提交", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object data, String msg) {
                // Acts only while the progress tip is still showing and this callback is still the
                // latest one. Replies to superseded or cancelled requests are ignored.
                if (context != null && popTip != null && popTip.isShowing() && commitCallback == this) {
                    hidePopTip();
                    if (data == null) {
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        Normal_Result result = (Normal_Result) data;
                        if ("1".equals(result.Code)) {
                            // Stores the encoded new password under KEY_Password so the saved
                            // credentials match what the server now expects.
                            shared.writeStr("KEY_Password", MD5.encrypt(newStr));
                            Toastt.shortToast(context, "修改成功");
                            finish();
                        } else {
                            Toastt.shortToast(context, result.Message);
                        }
                    }
                }
            }
        };

        // All data rides in the URL path, so the task gets null params and an empty path argument.
        String url = NetConst.ServerIP + "/UserService/http/AppChangePassword/" + Staticc.account.LoginID + "/" + MD5.encrypt(pwd) + "/" + MD5.encrypt(newStr);
        commitTask = new GeneralGetTask(null, null, context, null, url, "", Normal_Result.class, commitCallback);
        commitTask.execute();
    }
}
