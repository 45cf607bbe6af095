/*
 * Base list adapter that gives subclasses progress-dialog and string-resource helpers, with
 * adapter overrides that report no rows. showPro lazily builds a single spinner dialog held in
 * proDlg and reuses it. hidePro dismisses the dialog but keeps it, so the two calls pair up around
 * a piece of work.
 */
package com.bratetix.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MyBaseAdapter extends BaseAdapter implements
        View.OnClickListener {
    protected ProgressDialog proDlg;
    protected LayoutInflater inflater;

    protected String getStr(Context context, int id) {
        return context.getResources().
                getString(id);
    }

    protected void showPro(Context context, String message) {
        // The dialog is built once, so only the first call's context owns it, and later calls just
        // replace the message.
        if (proDlg == null) {
            proDlg = new ProgressDialog(context);
            proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            proDlg.setCancelable(false);
            proDlg.setCanceledOnTouchOutside(false);
        }
        proDlg.setMessage(message);
        proDlg.show();
    }

    protected void hidePro() {
        if (proDlg != null && proDlg.isShowing()) {
            proDlg.dismiss();
        }
    }


    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        return null;
    }


    @Override
    public void onClick(View view) {

    }
}
