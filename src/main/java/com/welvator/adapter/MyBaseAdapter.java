/*
 * Gives list adapters a shared progress dialog through a show and hide pair, along with empty
 * defaults for the BaseAdapter methods. Subclasses call showProDlg before work starts and
 * hideProDlg when it ends.
 */
package com.welvator.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MyBaseAdapter extends BaseAdapter {

	protected ProgressDialog proDlg;
	/**
	 * 显示进度提示框
	 */
	protected void showProDlg(Context context, String msg) {
		// Creates a new dialog on every call and overwrites the field, so hideProDlg can only
		// dismiss the most recent one.
		proDlg = new ProgressDialog(context);
		proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDlg.setCancelable(false);
		proDlg.setCanceledOnTouchOutside(false);
		// A null or empty message falls back to the default processing text.
		proDlg.setMessage(TextUtils.isEmpty(msg) ? "正在处理…" : msg);
		proDlg.show();
	}

	/**
	 * 隐藏进度提示框
	 */
	protected void hideProDlg() {
		if (proDlg != null && proDlg.isShowing()) {
			proDlg.dismiss();
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// These defaults describe an empty adapter, and subclasses override them to supply their
		// rows.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

}
