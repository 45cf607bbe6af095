/*
 * Base fragment that prepares a context, an inflater and a DataShared for subclasses, and manages
 * one full-screen tip popup. onCreate must run before inflater or shared is used. onDestroy clears
 * context, which subclass callbacks test in order to drop late results. showPopTip and hidePopTip
 * share the popTip field, so this fragment tracks at most one tip at a time.
 */
package com.welvator.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvator.activity.MainActivityNew;
import com.welvator.powergo.R;
import com.bratetix.u.DataShared;
import com.welvator.util.ScreenUtil;

/**
 * 基类Fragment
 */
public class BaseFragment extends Fragment {
    protected DataShared shared;
    protected Context context;
    protected LayoutInflater inflater;
    public PopupWindow popTip;
    protected TextView popTipMsgT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity can return null here, in which case the running MainActivityNew.instance
        // stands in.
        context = getActivity();
        if (context == null)
            context = MainActivityNew.instance;
        inflater = LayoutInflater.from(context);
        shared = new DataShared(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclasses read a null context as the sign that the fragment is gone.
        context = null;
    }

    /**
     * Shows a screen-sized tip over parentView, first dismissing any tip already shown; with
     * delay it hides itself after 1200 ms.
     */
    protected void showPopTip(View parentView, int layoutId, String msg, boolean delay) {
        hidePopTip();
        View popView = inflater.inflate(layoutId, null);
        popTipMsgT = popView.findViewById(R.id.popTip_msg_T);
        popTip = new PopupWindow(popView, ScreenUtil.getScreenwidth(getActivity()), ScreenUtil.getScreenHeigth(getActivity()));
        popTip.setFocusable(false);
        popTip.setOutsideTouchable(true);
        // A background drawable is needed for outside touches to dismiss the window on older
        // Android releases.
        popTip.setBackgroundDrawable(new BitmapDrawable());
        popTip.setAnimationStyle(R.style.popChangeAlpha);
        popTipMsgT.setText(msg);
        // Any exception from showing is ignored, and the delayed hide below is still scheduled.
        try {
            popTip.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
        if (delay) {
            // Only this tip is hidden: a newer one shown meanwhile stays up.
            final PopupWindow shown = popTip;
            // The Handler binds to the calling thread's looper, so this must run on a thread that
            // has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popTip == shown && popTip.isShowing())
                        hidePopTip();
                }
            }, 1200);
        }
    }

    protected void hidePopTip() {
        if (popTip != null)
            popTip.dismiss();
    }

}
