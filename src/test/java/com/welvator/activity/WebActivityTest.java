/*
 * Tests WebActivity. The title and URL come from intent extras. The share button opens a dialog
 * whose two targets each start a share intent and close the dialog. The back button first steps
 * back in the page history and finishes the screen on a later tap. A second test opens the screen
 * from the register screen's agreement link and checks that the share icon is hidden there.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvator.AppTestBase;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J21: a web page with its title, back and sharing to WeChat. */
public class WebActivityTest extends AppTestBase {
	private static final String URL = "http://server.welvator.example/Web/Message/1";

	private static WebActivity open(Intent intent) {
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/** Taps share, then the given target of the share dialog; returns the intent handed to WeChat. */
	private static Intent share(WebActivity a, int target) throws Exception {
		tap(a.findViewById(R.id.web_share_Img));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(target).performClick();
		// Choosing a target must dismiss the dialog.
		assertFalse(dialog.isShowing());
		// getNextStartedActivity consumes the intent, so each call to share sees only its own.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void showsPageSharesAndGoesBack() throws Exception {
		WebActivity a = open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("KEY_WEB_TITLE", "五一放假通知").putExtra("KEY_WEB_URL", URL));
		assertEquals("五一放假通知", ((TextView) a.findViewById(R.id.web_title_T)).getText().toString());
		WebView web = a.findViewById(R.id.web_Web);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());

		Intent friend = share(a, R.id.share_weixin_LL);
		// The friend target carries the title and URL joined by a newline as EXTRA_TEXT, while the
		// timeline target carries the title as EXTRA_SUBJECT.
		assertEquals("com.tencent.mm/.ui.tools.ShareImgUI", friend.getComponent().flattenToShortString());
		assertEquals("五一放假通知\n" + URL, friend.getStringExtra(Intent.EXTRA_TEXT));
		Intent moments = share(a, R.id.share_circle_LL);
		assertEquals("com.tencent.mm/.ui.tools.ShareToTimeLineUI", moments.getComponent().flattenToShortString());
		assertEquals("五一放假通知", moments.getStringExtra(Intent.EXTRA_SUBJECT));

		// Two history entries make the first back tap call goBack instead of closing the screen;
		// the second tap finishes it.
		shadowOf(web).pushEntryToHistory(URL);
		shadowOf(web).pushEntryToHistory(URL + "#more");
		tap(a.findViewById(R.id.web_back_Img));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(a.isFinishing());
		tap(a.findViewById(R.id.web_back_Img));
		assertTrue(a.isFinishing());
	}

	@Test
	public void agreementFromRegisterHidesShare() throws Exception {
		RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
		tap(regist.findViewById(R.id.regist_agree_T));
		// The screen is built from the intent the agreement link started, so that intent's extras
		// set the agreement title, the NetConst.Agreement URL and the hidden share icon.
		WebActivity a = open(shadowOf(regist).getNextStartedActivity());
		assertEquals("用户协议", ((TextView) a.findViewById(R.id.web_title_T)).getText().toString());
		assertEquals(NetConst.Agreement, shadowOf((WebView) a.findViewById(R.id.web_Web)).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.web_share_Img).getVisibility());
	}
}
