package com.welvator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.activity.MainActivityNew;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.stub.DoorStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** J10: opening a door by audio key from the 开门 tab; the door stand-in hears the key played and answers. */
@Config(shadows = DoorStub.Speaker.class)
public class OpenByAudioTest extends AppTestBase {
	private ActivityController<MainActivityNew> controller;
	private OpenFragment open;

	/** 13800000001 of 维拓科技, whose audio key K3 "B座声纹门" opens door 201 with 3a91b04, on the 开门 tab. */
	@Before
	public void login() throws Exception {
		// start reloads the seed, so a change made by an earlier test does not carry over, such as
		// the EndTime set in the expiry test, and OpenLogs begins with the seed's entries.
		BackendStub.start();
		storeLogin("13800000001", "AK1001");
	}

	private void openTab() throws InterruptedException {
		// setup() drives the activity through create, start and resume, so the tab button's click
		// handler is live.
		controller = Robolectric.buildActivity(MainActivityNew.class).setup();
		controller.get().findViewById(R.id.main_open_LL).performClick();
		open = OpenFragment.instance;
		// Any tip shown while the tab loads must be gone, so that the first tip a test reads is
		// one its own action raised.
		waitFor(() -> open.popTip != null && !open.popTip.isShowing());
	}

	@After
	public void leave() {
		// controller is still null when a test fails before openTab has built the activity.
		if (controller != null)
			controller.pause();
	}

	/** Taps the open button and picks the key named name. */
	private void tapAndPick(String name) {
		open.getView().findViewById(R.id.open_click_Img).performClick();
		ListView keys = ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
		// Every row whose text equals name is clicked. When no row matches, nothing happens and
		// the test goes on, so a later assertion is what fails. getView with a null convertView
		// builds a fresh row for each read.
		for (int i = 0; i < keys.getAdapter().getCount(); i++)
			if (name.equals(((TextView) keys.getAdapter().getView(i, null, keys)
					.findViewById(R.id.itemAlertSelect_Text)).getText().toString()))
				keys.performItemClick(null, i, 0);
	}

	/** Like waitFor, with the main looper's clock stopped: the door hears and answers in real time, well within the SDK's timeouts. */
	private static void listen(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms put a limit of about 10 s on the wait. On timeout it returns without
		// failing, which is why every caller asserts afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Runs the main looper's tasks that are due, so callbacks posted from other threads
			// reach the fragment.
			ShadowLooper.idleMainLooper();
		}
	}

	/** The text of the latest tip (the opened tip hides as soon as the open log is uploaded). */
	private String tip() {
		return open.popTipMsgT.getText().toString();
	}

	private JSONObject lastOpenLog() {
		JSONArray logs = BackendStub.data().getJSONArray("OpenLogs");
		// Entries are appended, so the last one is the newest; null means nothing has been logged.
		return logs.isEmpty() ? null : logs.getJSONObject(logs.size() - 1);
	}

	@Test
	public void pickedKeyIsPlayedAndTheOpenedDoorIsShownAndLogged() throws Exception {
		DoorStub door = new DoorStub("201", "3a91b04", false);
		openTab();
		tapAndPick("B座声纹门");
		// The tip says the door is being opened right after the pick, before any answer from the
		// door.
		assertEquals("正在开门", tip());
		listen(() -> "B座声纹门".equals(tip()));
		assertEquals("B座声纹门", tip());
		// heard holds exactly one code, the key's, so the key was played once.
		assertEquals("[3a91b04]", door.heard.toString());
		assertEquals(1, door.opened);
		// The upload comes after the tip changes, so the test waits for it separately.
		waitFor(() -> lastOpenLog() != null);
		assertEquals("201", lastOpenLog().getString("DeviceId"));
		assertEquals("K3", lastOpenLog().getString("EmployeeKeyId"));
		// OpenMode is 2 here, against 1 for the Bluetooth open in OpenFragmentBlueTest.
		assertEquals("2", lastOpenLog().getString("OpenMode"));
	}

	@Test
	public void doorSendingItsToneIsOpenedWithoutATap() throws Exception {
		openTab();
		// This door is built only after the tab is ready, and no click follows; the test expects
		// it to be opened anyway.
		DoorStub door = new DoorStub("201", "3a91b04", true);
		listen(() -> "B座声纹门".equals(tip()));
		assertEquals(1, door.opened);
		assertEquals("B座声纹门", open.selectKeyT.getText().toString());
	}

	@Test
	public void wrongKeyGetsNoAnswerAndDismissingStops() throws Exception {
		// The door's code differs from the key's 3a91b04, so it hears the key but does not open.
		DoorStub door = new DoorStub("201", "0000000", false);
		openTab();
		// A baseline count, so that only toasts shown after this point are compared.
		int toasts = ShadowToast.shownToastCount();
		tapAndPick("B座声纹门");
		listen(() -> !door.heard.isEmpty());
		waitFor(() -> !open.popTip.isShowing());
		assertEquals("[3a91b04]", door.heard.toString());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(null, lastOpenLog());

		open.getView().findViewById(R.id.open_click_Img).performClick();
		assertEquals("正在开门", tip());
		// Dismissing the tip while the door is being opened stops the attempt, and a stop toast
		// follows.
		open.popTip.dismiss();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("开门已停止", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredKeyHeadphonesAndAFailedSpeakerPlayNothing() throws Exception {
		DoorStub door = new DoorStub("201", "3a91b04", false);
		// The test takes seed Keys entry 2 to be K3 and moves its end time into the past.
		BackendStub.data().getJSONArray("Keys").getJSONObject(2).put("EndTime", "2020-12-31 23:59:59");
		openTab();
		tapAndPick("B座声纹门");
		assertEquals("钥匙已过期", ShadowToast.getTextOfLatestToast());

		BackendStub.data().getJSONArray("Keys").getJSONObject(2).put("EndTime", "2099-12-31 23:59:59");
		// refresh reloads the keys, so the later end time is used.
		open.refresh();
		waitFor(() -> !open.popTip.isShowing());
		AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
		tapAndPick("B座声纹门");
		assertEquals("请移除耳机", ShadowToast.getTextOfLatestToast());

		audio.setWiredHeadsetOn(false);
		// With this set, the shadow AudioTrack throws IllegalStateException from play, and the
		// fragment reports that the speaker failed.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		// Only the open button is clicked, with no pick from a list.
		open.getView().findViewById(R.id.open_click_Img).performClick();
		waitFor(() -> "扬声器初始化失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("扬声器初始化失败", ShadowToast.getTextOfLatestToast());
		assertFalse(open.popTip.isShowing());
		// Nothing reached the door, because no sound was played.
		assertTrue(door.heard.isEmpty());
	}
}
