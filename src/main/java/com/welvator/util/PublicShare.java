/*
 * Shares a title, description and link by sending a plain-text ACTION_SEND intent straight to a
 * named activity in the WEIXIN package. The two public methods differ only in which activity they
 * target, and both go through share.
 */
package com.welvator.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bratetix.u.Toastt;

/** 分享到微信好友或朋友圈（通过微信的分享界面，分享标题、描述和链接） */
public class PublicShare {
	private static final String WEIXIN = "com.tencent.mm";

	private Activity activity;
	private String title;
	private String description;
	private String imageUrl;
	private String url;

	public PublicShare(Activity activity, Bitmap thumb, String title, String description, String imageUrl, String url) {
		this.activity = activity;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.url = url;
	}

	/** 分享给微信好友 */
	public void shareToWeixin() {
		share("com.tencent.mm.ui.tools.ShareImgUI");
	}

	/** 分享到微信朋友圈 */
	public void shareToCircle() {
		share("com.tencent.mm.ui.tools.ShareToTimeLineUI");
	}

	private void share(String ui) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName(WEIXIN, ui));
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The body text is the description, a newline, then url.
		intent.putExtra(Intent.EXTRA_TEXT, description + "\n" + url);
		intent.putExtra("Kdescription", description);
		// The image address is sent only when one was given.
		if (imageUrl != null)
			intent.putExtra("imageUrl", imageUrl);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// startActivity throws when that package or activity is absent, so the user sees an
			// install prompt instead.
			Toastt.shortToast(activity, "请先安装微信");
		}
	}
}
