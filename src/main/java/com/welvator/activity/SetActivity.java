/*
 * Settings screen that shows the installed version name, opens the password change screen, checks
 * the server for a newer version and signs the user out. The version check sends the local version
 * code and offers a download dialog when the server reports an update. Signing out clears the
 * stored login keys and the in-memory account, then opens the login screen. It also closes this
 * screen and the main screen when an instance of it is set.
 */
package com.welvator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvator.bean.Update_Result;
import com.welvator.bean.Version;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;
import com.welvator.util.VersionUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设置页面
 */

@ContentView(R.layout.activity_set)
public class SetActivity extends BaseActivity {

    @ViewInject(R.id.set_back_Img)
    private ImageView backImg;
    @ViewInject(R.id.set_version_T)
    private TextView versionT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);
        String version = "版本：" + VersionUtil.getVersionName(context);
        versionT.setText(version);
    }

    @Event(R.id.set_back_Img)
    private void back(View v) {
        finish();
    }

    @Event(R.id.set_repwd_L)
    private void repwd(View v) {
        startActivity(new Intent(context, RepwdActivity.class));
    }

    @Event(R.id.set_update_L)
    private void update(View v) {
        checkVersion();
    }

    private void checkVersion() {
        checkCallback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(backImg, R.layout.poptip_pro, "正在获取", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object data, String msg) {
                // The reply is used only while the progress tip is still open and this callback is
                // the latest one stored in checkCallback.
                if (context != null && popTip != null && popTip.isShowing() && checkCallback == this) {
                    hidePopTip();
                    if (data == null) {
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        Update_Result result = (Update_Result) data;
                        // Code "2" means an update exists and must carry a Version in Value; a
                        // missing Value is reported like a network error. Code "1" means the
                        // installed build is current.
                        if ("2".equals(result.Code)) {
                            if (result.Value == null) {
                                Toastt.shortToast(context, "网络错误");
                            } else {
                                // This assigns the activity's version field, not a local, so the
                                // last offered Version stays available after the callback returns.
                                version = result.Value;
                                showAlertUpdate(version.VersionName, version.Url);
                            }

                        } else if ("1".equals(result.Code)) {
                            Toastt.shortToast(context, "已经是最新版本了");
                        } else {
                            Toastt.shortToast(context, result.Message);
                        }
                    }
                }
            }
        };

        Bundle params = new Bundle();
        // The version code is sent as a string built by concatenation, so code 12 becomes "12".
        // appType is fixed at "1".
        params.putString("LocalVersion", "" + VersionUtil.getVersionCode(this));
        params.putString("appType", "1");
        checkTask = new GeneralGetTask(null, null, context, params, NetConst.ServerIP, "/SystemService/http/AppGetVersion", Update_Result.class, checkCallback);
        checkTask.execute();
    }

    private void showAlertUpdate(String versionName, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage("发现新版本：" + versionName)
                .setPositiveButton("前往下载", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The download URL from the server is handed to whatever app handles
                        // ACTION_VIEW for it.
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .setCancelable(true).create();
        alert.show();
    }

    @Event(R.id.set_logout_Btn)
    private void logout(View v) {
        // Nothing is cleared until the user confirms; cancel just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("即将返回登录页")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        quit();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void quit() {
        // 清除本地缓存
        shared.writeStr("KEY_LoginID", "");
        shared.writeStr("KEY_Password", "");

        shared.writeStr("KEY_Account", "");
        shared.writeStr("KEY_Appkey", "");

        // Once the static account is null, screens that read Staticc.account, such as the password
        // change screen, need a new login before they open again.
        Staticc.account = null;
        Staticc.companyInfo = null;

        startActivity(new Intent(SetActivity.this, LoginActivity.class));
        finish();
        //结束主页面
        if (MainActivityNew.instance != null) {
            MainActivityNew.instance.finish();
        }
    }

    private TaskCallBack checkCallback;
    private GeneralGetTask checkTask;
    private Version version;
}
