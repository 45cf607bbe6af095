/*
 * Tests the property service screen for a logged-in account. The header names the current company,
 * and the contacts button lists that company's contacts and dials the one tapped. The pay button
 * only shows a toast, and advice opens AdviceActivity. The login helper and the text reader come
 * from KaoqinActivityNewTest.
 */
package com.welvator.activity;

import static com.welvator.activity.KaoqinActivityNewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.welvator.AppTestBase;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J17: 物业服务: the community, its contacts to dial, pay and advice. */
public class WuyeActivityTest extends AppTestBase {
	@Test
	public void showsTheCommunityDialsTheChosenContactAndOpensAdvice() throws Exception {
		KaoqinActivityNewTest.login("13800000001");
		WuyeActivity activity = Robolectric.setupActivity(WuyeActivity.class);
		assertEquals("您现在所在小区：维拓科技", text(activity.findViewById(R.id.wuye_companyName_T)));
		tap(activity.findViewById(R.id.wuye_fix_B));
		Dialog contacts = ShadowDialog.getLatestDialog();
		ListView list = contacts.findViewById(R.id.alertSelect_lv);
		// populateItems creates the list's child views so getChildAt can read the rows.
		shadowOf(list).populateItems();
		assertEquals("物业前台 02088880001", text(list.getChildAt(0).findViewById(R.id.itemAlertSelect_Text)));
		assertEquals("保安室 02088880002", text(list.getChildAt(1).findViewById(R.id.itemAlertSelect_Text)));
		// Tapping the second contact closes the dialog and starts ACTION_DIAL with a tel: URI,
		// which opens the dialer without placing the call.
		shadowOf(list).performItemClick(1);
		assertFalse(contacts.isShowing());
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:02088880002", dial.getAction() + " " + dial.getData());

		assertEquals("正在建设中，敬请谅解", toastAfterClick(activity.findViewById(R.id.wuye_pay_B)));
		tap(activity.findViewById(R.id.wuye_advice_B));
		assertEquals(AdviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCommunityWithoutContactsSaysSo() throws Exception {
		KaoqinActivityNewTest.login("13800000001");
		// Setting Staticc.companyInfo to the account's second company before the screen is built
		// selects a company without contacts, so the button shows a toast instead of a dialog.
		Staticc.companyInfo = Staticc.account.CompanyInfo.get(1);
		WuyeActivity activity = Robolectric.setupActivity(WuyeActivity.class);
		assertEquals("您现在所在小区：星河物业", text(activity.findViewById(R.id.wuye_companyName_T)));
		assertEquals("很抱歉，暂无联系方式", toastAfterClick(activity.findViewById(R.id.wuye_fix_B)));
	}
}
