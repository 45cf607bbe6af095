/*
 * Keeps a context, an inflater and a DataShared instance for subclasses, and manages at most one
 * full-screen popup tip at a time. showPopTip first dismisses the current tip and then builds a
 * new one, and hidePopTip dismisses whichever tip is current. Subclasses call hidePopTip from task
 * callbacks and test context, which onDestroy sets to null, to detect a destroyed activity.
 */
package com.welvator.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvator.powergo.R;
import com.bratetix.u.DataShared;
import com.welvator.util.ScreenUtil;

/**
 * Activity的父类，在此方法中封装了部分常用变量和方法
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected LayoutInflater inflater;
    protected DataShared shared;
    //pop弹出提示及消息
    protected PopupWindow popTip;
    protected TextView popTipMsgT;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        inflater = LayoutInflater.from(this);
        shared = new DataShared(context);
    }

    @Override
    protected void onDestroy() {
        // After this runs, pending callbacks that test context == null skip their UI work.
        super.onDestroy();
        context = null;
    }


    /**
     * 在activity正中显示POPWINDOW
     *
     * @param parent     显示的在parent的正中央
     * @param layoutRes  布局文件
     * @param message    显示的信息
     * @param autoDisMis 是否自动消失
     */
    protected void showPopTip(View parent, int layoutRes, String message, boolean autoDisMis) {
        hidePopTip();
        View vPopTip = LayoutInflater.from(this).inflate(layoutRes, null);
        popTipMsgT = (TextView) vPopTip.findViewById(R.id.popTip_msg_T);
        // The window is sized to the full screen, so the tip layout has to position its own
        // message.
        popTip = new PopupWindow(vPopTip, ScreenUtil.getScreenwidth(this), ScreenUtil.getScreenHeigth(this));
        popTip.setFocusable(true);
        popTip.setOutsideTouchable(true);
        popTip.setBackgroundDrawable(new BitmapDrawable());
        popTip.setAnimationStyle(R.style.popChangeAlpha);
        // A null or empty message falls back to a default failure text.
        popTipMsgT.setText(TextUtils.isEmpty(message) ? "操作失败" : message);
        try {
            popTip.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
        if (autoDisMis) {
            // Captured so the delayed check closes only this tip: if a newer tip replaces popTip
            // within the 1500 ms, popTip != tip and the newer tip stays open.
            final PopupWindow tip = popTip;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popTip == tip && popTip.isShowing()) {
                        hidePopTip();
                    }
                }
            }, 1500);
        }
    }

    /**
     * 取消窗口请调用此方法，在销毁activity时不调用
     */
    protected void hidePopTip() {
        try {
            if (popTip != null && popTip.isShowing()) {
                popTip.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
