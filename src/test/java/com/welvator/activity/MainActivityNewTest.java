/*
 * Tests MainActivityNew for an account with two companies. loggedIn starts BackendStub, stores
 * that login, grants phone state and sets a device id before each test. tabs() reduces tab state
 * to one string, loaded() reports when keys and messages have arrived, and back() sends a back
 * key. The tests cover tab switching with the update dialog and double back to exit, the upload
 * and removal of stored OpenLog rows, and how a picked company drives the fragments and is kept
 * for the next start.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.welvator.AppTestBase;
import com.welvator.db.MyDB;
import com.welvator.db.OpenLog;
import com.welvator.fragment.OpenFragment;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J6 and J7: the main screen's tabs, version check, stored open logs, back to exit and the company picker. */
public class MainActivityNewTest extends AppTestBase {
	/** 13800000001 (维拓科技 and 星河物业) logged in earlier on a phone with a device id. */
	@Before
	public void loggedIn() throws Exception {
		BackendStub.start();
		storeLogin("13800000001", null);
		// The permission and device id are what make uploaded logs carry ClientId 860000000000001,
		// checked in the open-log test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
	}

	private static String text(MainActivityNew main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The title, then per tab (消息, 开门, 我的) + for a blue icon and text, - for gray, e.g. "开门 -+-". */
	private static String tabs(MainActivityNew main) {
		int[] imgs = {R.id.main_msg_Img, R.id.main_open_Img, R.id.main_my_Img}, texts = {R.id.main_msg_T, R.id.main_open_T, R.id.main_my_T};
		int[] blue = {R.drawable.tapbar_news_btn_selected, R.drawable.tapbar_kaimen_btn_selected, R.drawable.tapbar_my_btn_selected};
		String s = text(main, R.id.main_title_T) + " ";
		for (int i = 0; i < 3; i++) {
			// getCreatedFromResId gives the drawable resource that the icon was set from, compared
			// with the tab's selected icon.
			boolean icon = shadowOf(((ImageView) main.findViewById(imgs[i])).getDrawable()).getCreatedFromResId() == blue[i];
			boolean color = ((TextView) main.findViewById(texts[i])).getCurrentTextColor() == main.getResources().getColor(R.color.blue);
			// '?' marks a tab whose icon and text colour disagree, so a half-updated tab fails the
			// comparison.
			s += icon && color ? "+" : !icon && !color ? "-" : "?";
		}
		return s;
	}

	/** The open page has its keys and the 消息 tab its messages (their replies would otherwise land in a later test). */
	private static boolean loaded(MainActivityNew main, int messages) {
		// OpenFragment.instance is read statically, so it refers to whichever open page was
		// created last.
		return OpenFragment.instance.keys != null && ((ListView) main.findViewById(R.id.list)).getCount() == messages;
	}

	private static boolean back(MainActivityNew main) {
		// The result is whether this press finished the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return main.isFinishing();
	}

	@Test
	public void tabsNewerVersionAndBackTwice() throws Exception {
		// A VersionCode of 2 on the server is what makes the update dialog appear below.
		BackendStub.data().getJSONObject("Versions").getJSONObject("1").fluentPut("VersionCode", 2).put("VersionName", "1.1");
		MainActivityNew main = Robolectric.setupActivity(MainActivityNew.class);
		assertEquals("开门 -+-", tabs(main));
		main.findViewById(R.id.main_msg_LL).performClick();
		assertEquals("消息 +--", tabs(main));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_selectCompany_T).getVisibility());
		main.findViewById(R.id.main_my_LL).performClick();
		assertEquals("我的 --+", tabs(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_selectCompany_T).getVisibility());

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：1.1", shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button starts a view intent for the download address.
		assertEquals("http://server.welvator.example/Download/powergo.apk", shadowOf(main).getNextStartedActivity().getDataString());

		// Also waits for OpenFragment's tip to close so that no request is still running when back
		// is pressed.
		waitFor(() -> loaded(main, 10) && !OpenFragment.instance.popTip.isShowing());
		assertFalse(back(main));
		assertEquals("双击返回键退出", ShadowToast.getTextOfLatestToast());
		// 600 ms lets the first press lapse. The next press only shows the toast again, and the
		// immediate third press exits.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertFalse(back(main));
		assertTrue(back(main));
	}

	private static OpenLog log(String keyId, String employeeId) {
		OpenLog log = new OpenLog();
		log.EmployeeKeyId = keyId;
		log.EmployeeId = employeeId;
		log.DeviceId = "101";
		log.OpenMode = "1";
		log.OpenResult = "1";
		// Dated now, because the server's reply to an upload depends on whether it is the day's
		// first.
		log.OpenTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		return log;
	}

	private static long stored() {
		try {
			// Counts the OpenLog rows still stored; the checked exception is rethrown unchecked so
			// that callers and lambdas need no throws clause.
			return MyDB.getDB().selector(OpenLog.class).count();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first upload of the day is answered "101" (first punch), the next "1"; a log the server refuses stays. */
	@Test
	public void storedOpenLogsGoUpOnTabSwitchAndLeaveOnceAccepted() throws Exception {
		MyDB.getDB().save(log("K1", "E1001"));
		MyDB.getDB().save(log("K5", "E2001")); // 星河物业's employee, sent with the chosen company 维拓科技: refused
		JSONArray received = BackendStub.data().getJSONArray("OpenLogs");
		MainActivityNew main = Robolectric.setupActivity(MainActivityNew.class);
		// The startup upload sends both logs. K1 is accepted and removed, K5 is refused and stays,
		// and only the accepted one is recorded as received.
		waitFor(() -> received.size() == 1 && stored() == 1 && loaded(main, 10));
		assertEquals(1, stored());
		assertEquals("860000000000001", received.getJSONObject(0).getString("ClientId"));

		MyDB.getDB().save(log("K2", "E1001"));
		// Switching tabs uploads the stored rows again; K2 is accepted, K5 is refused again.
		main.findViewById(R.id.main_msg_LL).performClick();
		waitFor(() -> received.size() == 2 && stored() == 1);
		assertEquals(2, received.size());
		assertEquals("K2", received.getJSONObject(1).getString("EmployeeKeyId"));
		// The refused log is the one left in the database.
		assertEquals("K5", MyDB.getDB().findFirst(OpenLog.class).EmployeeKeyId);
	}

	@Test
	public void pickedCompanyDrivesMessagesKeysNameAndRowsAndStaysForNextStart() throws Exception {
		MainActivityNew main = Robolectric.setupActivity(MainActivityNew.class);
		// Lets the first company's replies arrive before switching, so they cannot overwrite the
		// second company's data.
		waitFor(() -> loaded(main, 10));
		main.findViewById(R.id.main_my_LL).performClick();
		main.findViewById(R.id.main_selectCompany_T).performClick();
		ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
		TextView second = companies.getAdapter().getView(1, null, companies).findViewById(R.id.itemAlertSelect_Text);
		assertEquals("星河物业", second.getText().toString());
		companies.performItemClick(second, 1, 0);

		// The second company has a single message.
		waitFor(() -> loaded(main, 1));
		ListView msgs = main.findViewById(R.id.list);
		assertEquals("星河花园北门", OpenFragment.instance.keys.EmployeeKeysInfo.get(0).Name);
		assertEquals(1, OpenFragment.instance.keys.EmployeeKeysInfo.size());
		assertEquals("物业费缴纳", ((TextView) msgs.getAdapter().getView(0, null, msgs).findViewById(R.id.itemMsg_title_T)).getText().toString());
		assertEquals("星河物业", text(main, R.id.my_companyName_T));
		assertEquals("星河物业", text(main, R.id.open_companyName_T));
		// For the second company one row of the 我的 page is hidden and another shown.
		assertEquals(View.GONE, main.findViewById(R.id.my_wodekaoqin_LL).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_wuyefuwu_LL).getVisibility());

		// A fresh activity must read the stored choice and load that company's keys without
		// picking it again.
		MainActivityNew next = Robolectric.setupActivity(MainActivityNew.class);
		assertEquals("星河物业", text(next, R.id.my_companyName_T));
		waitFor(() -> loaded(next, 1));
		assertEquals("星河花园北门", OpenFragment.instance.keys.EmployeeKeysInfo.get(0).Name);
	}
}
