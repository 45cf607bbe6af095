/*
 * Builds the agreement dialog and wires its four buttons to one click listener, which dispatches
 * by view id to the matching DialogClickListener method. The dialog is returned unshown, so the
 * caller must call show.
 */
package com.welvator.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.welvator.powergo.R;

/** 弹窗工具 */
public class DialogUtil {
	private static DialogUtil instance;

	public interface DialogClickListener {
		void doNegativeClick(Dialog d);

		void doServiceAgreementClick(Dialog d);

		void doPrivacyAgreementClick(Dialog d);

		void doPositiveClick(Dialog d);
	}

	/**
	 * Lazily created; the instance holds no state of its own.
	 */
	public static DialogUtil getInstance() {
		if (instance == null)
			instance = new DialogUtil();
		return instance;
	}

	/** 服务协议与隐私政策弹窗：同意、不同意后关闭，两个链接打开协议页面 */
	public Dialog showDialogTwo(Activity activity, final DialogClickListener listener) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_agreement);
		// Because the dialog is not cancelable, back and outside taps cannot close it; only the
		// negative and positive buttons do.
		dialog.setCancelable(false);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialog_negative:
						// Dismissing before the callback means the listener gets an already closed
						// dialog, while the two agreement links leave it open.
						dialog.dismiss();
						listener.doNegativeClick(dialog);
						break;
					case R.id.dialog_service_agreement:
						listener.doServiceAgreementClick(dialog);
						break;
					case R.id.dialog_privacy_agreement:
						listener.doPrivacyAgreementClick(dialog);
						break;
					case R.id.dialog_positive:
						dialog.dismiss();
						listener.doPositiveClick(dialog);
						break;
				}
			}
		};
		dialog.findViewById(R.id.dialog_negative).setOnClickListener(click);
		dialog.findViewById(R.id.dialog_service_agreement).setOnClickListener(click);
		dialog.findViewById(R.id.dialog_privacy_agreement).setOnClickListener(click);
		dialog.findViewById(R.id.dialog_positive).setOnClickListener(click);
		return dialog;
	}
}
