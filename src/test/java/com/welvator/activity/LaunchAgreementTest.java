/*
 * Starts LaunchActivity as a launcher entry with the agreement not yet accepted, so the agreement
 * dialog shows. Each agreement link starts WebActivity with its own title. Accepting leads to
 * LoginActivity after a delay and is remembered, so a second start skips the dialog. Declining
 * finishes the activity without starting anything.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.welvator.AppTestBase;
import com.welvator.powergo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** J1: the agreement dialog on the first start. */
public class LaunchAgreementTest extends AppTestBase {

	private LaunchActivity start() {
		// setup() runs create, start and resume, so the dialog is already up when this returns.
		return Robolectric.buildActivity(LaunchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	@Test
	public void agreeingWithoutStoredLoginGoesToLoginAndSecondStartSkipsDialog() {
		LaunchActivity activity = start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.dialog_service_agreement).performClick();
		// getNextStartedActivity removes the intent it returns, so each later call sees only newer
		// starts.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("服务协议", web.getStringExtra("KEY_WEB_TITLE"));
		dialog.findViewById(R.id.dialog_privacy_agreement).performClick();
		assertEquals("隐私政策", shadowOf(activity).getNextStartedActivity().getStringExtra("KEY_WEB_TITLE"));

		dialog.findViewById(R.id.dialog_positive).performClick();
		// Advances the main looper by 1200 ms so that the delayed move to the next screen runs.
		ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Finished together with the move, so back does not return to the launcher.
		assertTrue(activity.isFinishing());

		// Clears the recorded dialogs so that the null check below can only see one shown by the
		// second start.
		ShadowDialog.reset();
		LaunchActivity second = start();
		// No dialog means the acceptance from the first start was stored.
		assertNull(ShadowDialog.getLatestDialog());
		ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disagreeingCloses() {
		LaunchActivity activity = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		assertTrue(activity.isFinishing());
		// Nothing is started, so no login screen follows the refusal.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
