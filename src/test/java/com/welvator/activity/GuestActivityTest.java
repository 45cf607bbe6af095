/*
 * Exercises GuestActivity, opened from MainActivityNew's open tab after a stored login, and
 * GuestHistoryActivity. open waits for OpenFragment to load its keys before tapping the guest
 * icon. pick chooses a row in the select dialog, and shared waits for the started screen with a
 * given action. Tests cover sending a key for a chosen reason and sharing its link by a messaging
 * app and by SMS. They also cover the toasts for a missing reason or key or no keys, the tip for a
 * company without reasons, and the history list with pull to refresh.
 */
package com.welvator.activity;

import static com.welvator.activity.KaoqinActivityNewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welvator.AppTestBase;
import com.welvator.fragment.OpenFragment;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J11 and J12: a guest key sent from the 开门 tab and shared, and the keys sent so far. */
public class GuestActivityTest extends AppTestBase {
	private GuestActivity guest;

	private static String get(String path) throws Exception {
		// Calls the backend directly over HTTP and returns the body as UTF-8; used to send a key
		// without the UI.
		return new String(new URL(NetConst.ServerIP + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** 13800000001, logged in earlier with company appKey, taps 访客 on the 开门 tab once the keys are in. */
	private void open(String appKey) throws Exception {
		// storeLogin requests the login from the server, so the backend must already be running.
		BackendStub.start();
		storeLogin("13800000001", appKey);
		MainActivityNew main = Robolectric.setupActivity(MainActivityNew.class);
		// The guest screen reads its keys from OpenFragment.instance, so tapping before they load
		// would leave it with none.
		waitFor(() -> OpenFragment.instance != null && OpenFragment.instance.keys != null);
		main.findViewById(R.id.open_temp_Img).performClick();
		guest = Robolectric.buildActivity(GuestActivity.class, started(main, GuestActivity.class)).setup().get();
	}

	private static Intent started(Activity from, Class<?> screen) {
		Intent next;
		// Skips intents for other screens that the main screen may also start; returns null once
		// none for the wanted screen remains.
		while ((next = shadowOf(from).getNextStartedActivity()) != null && !screen.getName().equals(next.getComponent().getClassName()))
			;
		return next;
	}

	/** Taps the button and picks the row of the list it brings up. */
	private void pick(int button, int row) throws InterruptedException {
		guest.findViewById(button).performClick();
		// The dialog shows only after the list is ready, so wait until it is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.alertSelect_lv);
		// Robolectric lays out no rows by itself; populateItems creates them so a row can be
		// clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		// Picking a row must close the dialog.
		assertTrue(!dialog.isShowing());
	}

	/** Taps the button and returns the screen it starts with action (the main screen may start others meanwhile). */
	private Intent shared(int button, String action) throws InterruptedException {
		guest.findViewById(button).performClick();
		Intent[] next = new Intent[1];
		// Assigning inside the condition takes the next started intent on each poll, skipping
		// those with another action.
		waitFor(() -> (next[0] = shadowOf(guest).getNextStartedActivity()) != null && action.equals(next[0].getAction()));
		return next[0];
	}

	@Test
	public void sendsAKeyForAReasonAndSharesItsLinkByWeChatAndSms() throws Exception {
		open("AK1001");
		// Picks the second row of the reasons list.
		pick(R.id.guest_selectReason_B, 1);
		assertEquals("快递送货", text(guest.findViewById(R.id.guest_selectReason_B)));
		pick(R.id.guest_selectKey_B, 1);
		assertEquals("A座车库", text(guest.findViewById(R.id.guest_selectKey_B)));

		Intent weixin = shared(R.id.guest_weixin_B, Intent.ACTION_SEND);
		// The send intent is addressed directly to the messaging app's package.
		assertEquals("com.tencent.mm", weixin.getComponent().getPackageName());
		assertEquals("门禁：A座/A座车库；\n有效时间：10分钟\nhttp://server.welvator.example/KeyService/TempKey/2",
				weixin.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = shared(R.id.guest_message_B, Intent.ACTION_VIEW);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("钥匙链接：http://server.welvator.example/KeyService/TempKey/3"));
		// TempKeys starts with one entry, so the two shares above made entries 1 and 2; entry 2
		// records the chosen key and reason.
		assertEquals("K2 2", BackendStub.data().getJSONArray("TempKeys").getJSONObject(2).getString("EmployeeKeyId") + " "
				+ BackendStub.data().getJSONArray("TempKeys").getJSONObject(2).getString("ReasonId"));
	}

	@Test
	public void aReasonAndAKeyMustBeChosen() throws Exception {
		open("AK1001");
		assertEquals("请选择事由", toastAfterClick(guest.findViewById(R.id.guest_weixin_B)));
		pick(R.id.guest_selectReason_B, 0);
		assertEquals("请选择钥匙", toastAfterClick(guest.findViewById(R.id.guest_message_B)));
		// Only the entry already in the backend data remains, so neither refused tap sent a key.
		assertEquals(1, BackendStub.data().getJSONArray("TempKeys").size());
	}

	@Test
	public void keysWithoutAKeyListSayThereAreNone() throws Exception {
		open("AK1001");
		// Clearing the loaded key list shows the guest screen reads OpenFragment's keys at tap
		// time.
		OpenFragment.instance.keys.EmployeeKeysInfo = null;
		assertEquals("您还没有钥匙", toastAfterClick(guest.findViewById(R.id.guest_selectKey_B)));
	}

	@Test
	public void aCompanyWithoutReasonsSaysSo() throws Exception {
		open("AK2002");
		guest.findViewById(R.id.guest_selectReason_B).performClick();
		// The message comes as a popup window, not a toast, so tip reads the latest PopupWindow.
		waitFor(() -> "未获取到".equals(tip()));
		assertEquals("未获取到", tip());
	}

	private static String tip() {
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return text(tip.getContentView().findViewById(R.id.popTip_msg_T));
	}

	/**
	 * Drags down on the list from its top, as a finger does. The spinner's animation starts the refresh when it ends
	 * on a drawn frame; Robolectric draws none, so its end is handed to the spinner.
	 */
	private static void pull(SwipeRefreshLayout swipe) {
		// All events share the down time t, and each event time steps forward with the finger's
		// position.
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves in 30-pixel steps down to 600, so the drag goes far enough to start a refresh.
		for (int y = 30; y <= 600; y += 30)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(swipe.isRefreshing());
		// Gives the spinner's animation 300 ms of looper time before its end is called.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// Every child that is not the ListView has onAnimationEnd called by reflection.
		for (int i = 0; i < swipe.getChildCount(); i++)
			if (!(swipe.getChildAt(i) instanceof ListView)) // the spinner
				ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
	}

	@Test
	public void theHistoryListsTheKeysSentWithTheirUsesAndRefreshesOnPull() throws Exception {
		open("AK1001");
		guest.findViewById(R.id.guest_history_T).performClick();
		GuestHistoryActivity history = Robolectric.buildActivity(GuestHistoryActivity.class, started(guest, GuestHistoryActivity.class)).setup().get();
		SwipeRefreshLayout swipe = history.findViewById(R.id.history_SwipeRefreshLayout);
		ListView list = history.findViewById(R.id.history_LV);
		// The history loads from the backend, so wait for the single row it holds at first.
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("访客来访 A座大门 2024-05-06 10:15:00", text(row.findViewById(R.id.itemShareHistory_type_T)) + " "
				+ text(row.findViewById(R.id.itemShareHistory_areaName_T)) + " " + text(row.findViewById(R.id.itemShareHistory_sendTime_T)));
		// Each use time is on its own line, oldest first.
		assertEquals("2024-05-06 10:20:31\n2024-05-06 10:41:02", text(row.findViewById(R.id.itemShareHistory_useTime_T)));

		// a key sent since, not used yet
		get("/KeyService/http/SendTempKey/AK1001/0/K2/13800000001/2");
		// The pull must make the list fetch again to show the key just sent.
		pull(swipe);
		// Also waiting for the spinner to stop shows the refresh finished.
		waitFor(() -> list.getAdapter().getCount() == 2 && !swipe.isRefreshing());
		shadowOf(list).populateItems();
		// The newest key is listed first.
		row = list.getChildAt(0);
		assertEquals("快递送货 A座车库", text(row.findViewById(R.id.itemShareHistory_type_T)) + " "
				+ text(row.findViewById(R.id.itemShareHistory_areaName_T)));
		// A key with no uses shows the unused label and hides the use-time block.
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemShareHistory_unUse_T).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.itemShareHistory_use_LL).getVisibility());
	}
}
