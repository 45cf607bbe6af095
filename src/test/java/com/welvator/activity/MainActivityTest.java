/*
 * Drives the older main screen under Robolectric against the stub backend. A stored login opens
 * it, and the open page shows the current company name and a clock while the key list loads. The
 * company picker switches company and stores that company's app key. The settings menu leads
 * either to the password screen or, after a confirm dialog, to logout. All steps share one
 * activity and one DataShared store, so each assertion depends on the state the earlier steps
 * leave behind.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetix.u.DataShared;
import com.welvator.AppTestBase;
import com.welvator.fragment.OpenFragment;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J22: the old main screen: the open page with its company picker, and the settings menu. */
public class MainActivityTest extends AppTestBase {

	/**
	 * Clicks the view that opens a selection dialog and returns that dialog's list, so the click
	 * must show the dialog before getLatestDialog is read.
	 */
	private static ListView picker(MainActivity main, int id) {
		main.findViewById(id).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
	}

	private static String row(ListView list, int position) {
		// Builds the row through the adapter directly, which does not need the list to have laid
		// out its children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemAlertSelect_Text)).getText().toString();
	}

	@Test
	public void openPageCompanyPickerPasswordAndLogout() throws Exception {
		BackendStub.start();
		DataShared shared = storeLogin("13800000001", null);
		MainActivityNew.instance = null; // the new main screen is not running
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView company = main.findViewById(R.id.open_companyName_T);
		assertEquals("维拓科技", company.getText().toString());
		TextView clock = main.findViewById(R.id.open_time_T);
		// The key list and the clock both fill in asynchronously, so both are awaited before
		// checking the HH:MM format and the three keys of the first company.
		waitFor(() -> OpenFragment.instance.keys != null && clock.getText().length() > 0);
		assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals(3, OpenFragment.instance.keys.EmployeeKeysInfo.size());

		ListView companies = picker(main, R.id.main_selectCompany_T);
		assertEquals("星河物业", row(companies, 1));
		// Row 1 is the second company; selecting it changes the title and the stored KEY_Appkey,
		// and the key list is then awaited again for that company.
		companies.performItemClick(null, 1, 0);
		assertEquals("星河物业", company.getText().toString());
		assertEquals("AK2002", shared.readStr("KEY_Appkey"));
		waitFor(() -> OpenFragment.instance.keys != null);
		assertEquals("星河花园北门", OpenFragment.instance.keys.EmployeeKeysInfo.get(0).Name);

		ListView menu = picker(main, R.id.main_quit_Img);
		assertEquals("修改密码", row(menu, 0));
		menu.performItemClick(null, 0, 0);
		assertEquals(RepwdActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Row 1 of the same menu is logout, which asks for confirmation first; idling the main
		// looper after the positive button lets work posted by the button run before the checks.
		picker(main, R.id.main_quit_Img).performItemClick(null, 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出登录？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", shared.readStr("KEY_Account"));
	}
}
