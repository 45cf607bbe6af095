package com.welvator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bratetix.api.BluePhone;
import com.welvator.AppTestBase;
import com.welvator.activity.MainActivityNew;
import com.welvator.activity.WebActivity;
import com.welvator.db.MyDB;
import com.welvator.db.OpenLog;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.stub.LockStub;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

/** J9: opening by Bluetooth from the 开门 tab, against the lock and backend stand-ins. */
public class OpenFragmentBlueTest extends AppTestBase {
	private Application app;
	private MainActivityNew main;
	// the seed's keys of 13800000001: A座大门 and A座车库
	private LockStub gate, garage;

	@Before
	public void setUp() throws Exception {
		BackendStub.start();
		BluePhone.setUp();
		app = RuntimeEnvironment.getApplication();
		// Without this grant the app could not read the phone state; the second test removes it
		// through the telephony shadow instead.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager has no sensors by default; shake() needs an accelerometer to
		// send its event from.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		gate = new LockStub("C8:FD:19:00:00:01", -60, "10001", "12345678", "1");
		garage = new LockStub("C8:FD:19:00:00:02", -50, "10001", "87654321", "2");
	}

	/** the main screen of a user who logged in earlier, on the 开门 tab once the keys are in */
	private void open(String loginId) throws Exception {
		storeLogin(loginId, "AK1001");
		main = Robolectric.setupActivity(MainActivityNew.class);
		// The keys load when the screen starts, and the tip shown meanwhile must be gone before
		// the tests act.
		waitFor(() -> OpenFragment.instance.popTip != null && !OpenFragment.instance.popTip.isShowing());
	}

	private String latestTip() {
		// The popup is read from the shadow application's latest popup window, so it is the most
		// recent tip, whichever component showed it.
		PopupWindow tip = shadowOf(app).getLatestPopupWindow();
		return ((TextView) tip.getContentView().findViewById(R.id.popTip_msg_T)).getText().toString();
	}

	private void shake() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An x reading of 25 is well above the 9.8 of gravity on z; the picker test relies on this
		// single event counting as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{25, 3, 9.8f}).build());
	}

	@Test
	public void oneLockInRangeOpensAtOnceAndTheLogBringsThePercent() throws Exception {
		gate.inRange();
		open("13800000001");
		main.findViewById(R.id.open_shake_Img).performClick();
		waitFor(() -> "A座大门".equals(latestTip()));
		assertEquals("A座大门", latestTip());
		assertEquals(1, gate.opened);

		// The wait is for the dialog that carries the percent text, because another dialog may be
		// the latest one before it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.percent_percent_T) != null);
		Dialog percent = ShadowDialog.getLatestDialog();
		assertTrue(percent.isShowing());
		assertTrue(((TextView) percent.findViewById(R.id.percent_percent_T)).getText().toString().endsWith("%"));
		JSONArray logs = BackendStub.data().getJSONArray("OpenLogs");
		assertEquals(1, logs.size());
		JSONObject log = logs.getJSONObject(0);
		// The five fields are joined by spaces, so one assertion shows all of them when it fails.
		assertEquals("K1 101 E1001 1 1", log.getString("EmployeeKeyId") + " " + log.getString("DeviceId") + " "
				+ log.getString("EmployeeId") + " " + log.getString("OpenMode") + " " + log.getString("OpenResult"));
		// The local database is expected to hold no OpenLog rows, so the log was uploaded rather
		// than left behind.
		assertEquals(0, MyDB.getDB().selector(OpenLog.class).count());

		percent.findViewById(R.id.percent_look_T).performClick();
		Intent ranking = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), ranking.getComponent().getClassName());
		assertEquals("考勤排名", ranking.getStringExtra("KEY_WEB_TITLE"));
		// Only the prefix is checked, because Tim is appended last and its value changes between
		// runs.
		assertTrue(ranking.getStringExtra("KEY_WEB_URL").startsWith("http://server.welvator.example/Web/MyRanking?EmployeeId=E1001&OrganizationId=ORG1&Tim="));
	}

	@Test
	public void aScanPlaysTheStartSoundAndTheOpenIsLoggedWithoutThePhoneState() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every data source gets a 500 ms MediaInfo, so the shadow MediaPlayer can load the start
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Each player created from here on is collected, and the last one created must be playing
		// right after the click.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The telephony shadow now reports that phone-state access is missing; the open must still
		// be logged, exactly once.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		gate.inRange();
		open("13800000001");
		main.findViewById(R.id.open_shake_Img).performClick();
		assertTrue(players.get(players.size() - 1).isPlaying());
		waitFor(() -> !BackendStub.data().getJSONArray("OpenLogs").isEmpty());
		assertEquals(1, BackendStub.data().getJSONArray("OpenLogs").size());
	}

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemAlertSelect_Text)).getText().toString();
	}

	@Test
	public void aShakeWithTwoLocksGivesThePicker() throws Exception {
		gate.inRange();
		garage.inRange();
		open("13800000001");
		shake();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
		// The picker lists the garage before the gate, and row 0 is picked, so only the garage
		// opens.
		assertEquals("A座车库 A座大门", row(picker, 0) + " " + row(picker, 1));
		picker.performItemClick(null, 0, 0);
		waitFor(() -> "A座车库".equals(latestTip()));
		assertEquals("A座车库", latestTip());
		assertEquals("1 0", garage.opened + " " + gate.opened);
	}

	@Test
	public void wrongPasswordNoLockBluetoothOffAndNoKeys() throws Exception {
		// The lock's password no longer matches the key's 12345678, so opening fails with a
		// password error and the gate stays shut.
		gate.bluePwd = "11112222";
		gate.inRange();
		open("13800000001");
		assertEquals("密码错误", toastAfterClick(main.findViewById(R.id.open_shake_Img)));
		assertEquals(0, gate.opened);

		gate.outOfRange();
		assertEquals("未扫描到匹配的设备", toastAfterClick(main.findViewById(R.id.open_shake_Img)));

		// With Bluetooth off, the click asks to turn it on through ACTION_REQUEST_ENABLE instead
		// of scanning.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.open_shake_Img).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

		// This logs in again as 13800000003, who has no Bluetooth key, and replaces main with a
		// new main screen.
		open("13800000003");
		assertEquals("您还没有蓝牙钥匙", toastAfterClick(main.findViewById(R.id.open_shake_Img)));
	}
}
