/*
 * Hosts two parallel forms, tousu and jianyi, and tapping a tab header shows one form and hides
 * the other. Each form's three EditText fields share one TextWatcher that re-checks the form after
 * every edit and enables its commit button only when all three fields are non-empty. Committing
 * reads the three fields and posts them with the stored AppKey and EmployeeId to the same
 * AddSuggestByPost endpoint; the two requests differ only in Type, "1" for tousu and "2" for
 * jianyi. The callback shows a progress tip while the request runs, and on Code "1" it clears the
 * form, which leaves the button disabled again.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralPostTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 意见建议
 */
@ContentView(R.layout.activity_advice)
public class AdviceActivity extends BaseActivity {

    /**
     * Header of the tousu tab; showView recolors its title and shows or hides its indicator view
     * when either header is tapped.
     */
    @ViewInject(R.id.advice_tousu_RL)
    private RelativeLayout tousuRL;
    @ViewInject(R.id.advice_tousu_T)
    private TextView tousuT;
    @ViewInject(R.id.advice_tousu_V)
    private View tousuV;
    @ViewInject(R.id.advice_jianyi_RL)
    private RelativeLayout jianyiRL;
    @ViewInject(R.id.advice_jianyi_T)
    private TextView jianyiT;
    @ViewInject(R.id.advice_jianyi_V)
    private View jianyiV;

    /**
     * Container for the whole tousu form, shown or hidden as one unit when the tabs switch.
     */
    @ViewInject(R.id.advice_tousu_LL)
    private LinearLayout tousuLL;
    @ViewInject(R.id.advice_tousuContent_E)
    private EditText tousuContentE;
    @ViewInject(R.id.advice_tousuAddress_E)
    private EditText tousuAddressE;
    @ViewInject(R.id.advice_tousuTell_E)
    private EditText tousuTellE;
    @ViewInject(R.id.advice_tousuCommit_B)
    private Button tousuCommitB;

    /**
     * Shared by all three tousu fields, so an edit in any of them re-checks the whole form; only
     * afterTextChanged does work, when the Editable already holds the new text.
     */
    private TextWatcher tousuWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTousuInput();
        }
    };

    @ViewInject(R.id.advice_jianyi_LL)
    private LinearLayout jianyiLL;
    @ViewInject(R.id.advice_jianyiContent_E)
    private EditText jianyiContentE;
    @ViewInject(R.id.advice_jianyiAddress_E)
    private EditText jianyiAddressE;
    @ViewInject(R.id.advice_jianyiTell_E)
    private EditText jianyiTellE;
    @ViewInject(R.id.advice_jianyiCommit_B)
    private Button jianyiCommitB;

    /**
     * Same role as tousuWatcher, for the three jianyi fields.
     */
    private TextWatcher jianyiWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkJianyiInput();
        }
    };

    /**
     * Attaching the watchers does not run a check, so both commit buttons keep the state the
     * layout gives them until the first edit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        tousuContentE.addTextChangedListener(tousuWatcher);
        tousuAddressE.addTextChangedListener(tousuWatcher);
        tousuTellE.addTextChangedListener(tousuWatcher);
        jianyiContentE.addTextChangedListener(jianyiWatcher);
        jianyiAddressE.addTextChangedListener(jianyiWatcher);
        jianyiTellE.addTextChangedListener(jianyiWatcher);
    }

    /**
     * Enables the tousu button and gives it the enabled background only when content, address and
     * tell are all non-empty; for example content "x", address "", tell "123" leaves it disabled
     * with the normal background. TextUtils.isEmpty is true only for null or zero length, so a
     * field holding just a space counts as filled. Runs on each edit and again after a successful
     * submit.
     */
    private void checkTousuInput() {
        String content = tousuContentE.getText().toString();
        String address = tousuAddressE.getText().toString();
        String tell = tousuTellE.getText().toString();
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(address) || TextUtils.isEmpty(tell)) {
            tousuCommitB.setBackgroundResource(R.drawable.tijiao_btn_normal);
            tousuCommitB.setEnabled(false);
        } else {
            tousuCommitB.setBackgroundResource(R.drawable.tijiao_btn_abled);
            tousuCommitB.setEnabled(true);
        }
    }

    /**
     * Same rule as checkTousuInput, applied to the jianyi fields and button.
     */
    private void checkJianyiInput() {
        String content = jianyiContentE.getText().toString();
        String address = jianyiAddressE.getText().toString();
        String tell = jianyiTellE.getText().toString();
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(address) || TextUtils.isEmpty(tell)) {
            jianyiCommitB.setBackgroundResource(R.drawable.tijiao_btn_normal);
            jianyiCommitB.setEnabled(false);
        } else {
            jianyiCommitB.setBackgroundResource(R.drawable.tijiao_btn_abled);
            jianyiCommitB.setEnabled(true);
        }
    }

    /**
     * One click handler bound to five views. The back image finishes the activity, and each commit
     * button sends its own form. Each tab header sets opposite states on both titles, both
     * indicator views and both form containers, so after any tab tap exactly one form is visible.
     */
    @Event({R.id.advice_back_Img, R.id.advice_jianyiCommit_B, R.id.advice_tousuCommit_B, R.id.advice_tousu_RL, R.id.advice_jianyi_RL})
    private void showView(View v) {
        switch (v.getId()) {
            case R.id.advice_back_Img:
                finish();
                break;
            case R.id.advice_jianyiCommit_B:
                jianyiCommit();
                break;
            case R.id.advice_tousuCommit_B:
                tousuCommit();
                break;
            case R.id.advice_tousu_RL:
                tousuT.setTextColor(getResources().getColor(R.color.blue));
                tousuV.setVisibility(View.VISIBLE);
                tousuLL.setVisibility(View.VISIBLE);
                jianyiT.setTextColor(getResources().getColor(R.color.kaoqin_radio_gray_text));
                jianyiV.setVisibility(View.GONE);
                jianyiLL.setVisibility(View.GONE);
                break;
            case R.id.advice_jianyi_RL:
                jianyiT.setTextColor(getResources().getColor(R.color.blue));
                jianyiV.setVisibility(View.VISIBLE);
                jianyiLL.setVisibility(View.VISIBLE);
                tousuT.setTextColor(getResources().getColor(R.color.kaoqin_radio_gray_text));
                tousuV.setVisibility(View.GONE);
                tousuLL.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * 投诉
     */
    private void tousuCommit() {
        // The fields are read before the request is built, so it carries what they held when the
        // button was tapped.
        String content = tousuContentE.getText().toString();
        String address = tousuAddressE.getText().toString();
        String tell = tousuTellE.getText().toString();
        TaskCallBack callback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(tousuCommitB, R.layout.poptip_pro, "正在提交", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object object, String msg) {
                // BaseActivity.onDestroy sets context to null, so a response that arrives after
                // destruction is dropped before any view or toast is touched.
                if (context == null) {
                    return;
                }
                hidePopTip();
                // A null result is reported as a network error; otherwise Code "1" means accepted
                // and any other code shows the server's Message.
                if (object == null) {
                    Toastt.shortToast(context, "网络错误");
                } else {
                    Normal_Result normal_result = (Normal_Result) object;
                    if ("1".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "已提交");
                        // Clearing each field fires tousuWatcher, and the explicit check
                        // afterwards leaves the button disabled with the normal background.
                        tousuContentE.setText("");
                        tousuAddressE.setText("");
                        tousuTellE.setText("");
                        checkTousuInput();
                    } else {
                        Toastt.shortToast(context, normal_result.Message);
                    }
                }
            }
        };
        // Type "1" marks the tousu form; RoomNo carries the address field and Contact carries the
        // tell field.
        Bundle bundle = new Bundle();
        bundle.putString("AppKey", Staticc.companyInfo.AppKey);
        bundle.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        bundle.putString("Type", "1");
        bundle.putString("RoomNo", address);
        bundle.putString("Contact", tell);
        bundle.putString("Content", content);
        // The URL is ServerIP plus the endpoint path, and both forms post to the same path.
        new GeneralPostTask(null, null, context, bundle, NetConst.ServerIP + "/CompanyService/http/AddSuggestByPost", Normal_Result.class, callback).execute();
    }

    /**
     * 提交
     */
    private void jianyiCommit() {
        String content = jianyiContentE.getText().toString();
        String address = jianyiAddressE.getText().toString();
        String tell = jianyiTellE.getText().toString();
        TaskCallBack callback = new TaskCallBack() {
            @Override
            public void onPre() {
                showPopTip(jianyiCommitB, R.layout.poptip_pro, "正在提交", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object object, String msg) {
                // Same lifecycle guard as the tousu callback.
                if (context == null) {
                    return;
                }
                hidePopTip();
                if (object == null) {
                    Toastt.shortToast(context, "网络错误");
                } else {
                    Normal_Result normal_result = (Normal_Result) object;
                    if ("1".equals(normal_result.Code)) {
                        Toastt.shortToast(context, "已提交");
                        jianyiContentE.setText("");
                        jianyiAddressE.setText("");
                        jianyiTellE.setText("");
                        checkJianyiInput();
                    } else {
                        Toastt.shortToast(context, normal_result.Message);
                    }
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("AppKey", Staticc.companyInfo.AppKey);
        bundle.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        // Type "2" is the only value that distinguishes this request from the one tousuCommit
        // sends.
        bundle.putString("Type", "2");
        bundle.putString("RoomNo", address);
        bundle.putString("Contact", tell);
        bundle.putString("Content", content);
        new GeneralPostTask(null, null, context, bundle, NetConst.ServerIP + "/CompanyService/http/AddSuggestByPost", Normal_Result.class, callback).execute();
    }

}
