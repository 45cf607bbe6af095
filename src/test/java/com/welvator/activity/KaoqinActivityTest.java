/*
 * Exercises the list-style KaoqinActivity. punch() adds rows to the stub's Punches for employee
 * E1003 in MONTH, two months back. The activity opens on the current month; the left and right
 * arrows step months, and filters narrow the list. Each click waits for popTip to close, which
 * marks the month's reply. row() scrolls to and lays out the first data row, which sits after the
 * list header, so its buttons can be read and clicked.
 */
package com.welvator.activity;

import static com.welvator.activity.KaoqinActivityNewTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J23: the old attendance list (KaoqinActivity with KaoqinAdapter); no screen starts it any more. */
public class KaoqinActivityTest extends AppTestBase {
	/**
	 * The first of the month two months back: two left clicks reach it, and the three right clicks
	 * at the end come back to the current month.
	 */
	private static final LocalDate MONTH = LocalDate.now().minusMonths(2).withDayOfMonth(1);
	private KaoqinActivity activity;

	/** A punch of 王五 (E1003, on his phone 860000000000003 unless told) on day of MONTH. */
	private static void punch(int day, String time, String clientId) {
		JSONObject p = new JSONObject();
		p.put("EmployeeId", "E1003");
		p.put("Date", MONTH.withDayOfMonth(day).toString());
		p.put("Time", time);
		p.put("ClientId", clientId);
		BackendStub.data().getJSONArray("Punches").add(p);
	}

	private String shown(int id) {
		return text(activity.findViewById(id));
	}

	/** Clicks and waits for the month's reply. */
	private void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		// popTip is showing while the month's request is in flight. Once it closes, the list and
		// the counters hold the reply.
		waitFor(() -> !activity.popTip.isShowing());
	}

	private int rows() {
		ListView lv = activity.findViewById(R.id.kaoqin_LV);
		// Header rows are left out so that only day rows are counted.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	/** The first row as it shows. */
	private View row() {
		ListView lv = activity.findViewById(R.id.kaoqin_LV);
		// Position 1 is the first day row, after the header. populateItems lays out children, and
		// the child index is adjusted by the first visible position.
		lv.setSelection(1);
		shadowOf(lv).populateItems();
		return lv.getChildAt(1 - lv.getFirstVisiblePosition());
	}

	@Test
	public void appliesWithoutThePhoneStatePermission() throws Exception {
		KaoqinActivityNewTest.login("13800000003");
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);
		activity = Robolectric.setupActivity(KaoqinActivity.class);
		waitFor(() -> !activity.popTip.isShowing());
		// today, not punched yet
		assertEquals("已提交申请", toastAfterClick(row().findViewById(R.id.itemKaoqin_amBuka_B)));
	}

	@Test
	public void showsAMonthByFilterGoesBackAndForthAndApplies() throws Exception {
		KaoqinActivityNewTest.login("13800000003");
		// An empty ClientId marks the punch as coming from the account's own phone; day 4's
		// on-duty punch carries a different id.
		punch(1, "09:30:00", ""); // late
		punch(1, "18:00:00", "");
		punch(2, "08:50:00", ""); // no off-duty punch
		punch(3, "09:20:00", ""); // late, repaired
		punch(3, "18:05:00", "");
		punch(4, "08:50:00", "860000000000009"); // from another phone
		punch(4, "18:10:00", "");
		JSONObject repaired = JSONObject.parseObject("{EmployeeId:'E1003',TypeId:'1',AttTypeId:'1',State:'4'}");
		repaired.put("Date", MONTH.withDayOfMonth(3).toString());
		BackendStub.data().getJSONArray("Requests").add(repaired);
		DateTimeFormatter label = DateTimeFormatter.ofPattern("yyyy年MM月");

		activity = Robolectric.setupActivity(KaoqinActivity.class);
		waitFor(() -> !activity.popTip.isShowing());
		assertEquals(LocalDate.now().format(label), shown(R.id.kaoqin_date_T));
		// The current month lists one row for each day up to today.
		assertEquals(LocalDate.now().getDayOfMonth(), rows());
		click(R.id.kaoqin_left_Img);
		click(R.id.kaoqin_left_Img);
		assertEquals(MONTH.format(label), shown(R.id.kaoqin_date_T));
		int days = MONTH.lengthOfMonth();
		assertEquals(days, rows());
		// Fields in order: kaoqin_chuqin_T shows every day of the month. kaoqin_quanbu_T shows the
		// 7 punches added. kaoqin_chidao_T shows 1, only day 1, since day 3 was repaired.
		// kaoqin_weidaka_T shows two slots per day less the 7 punches, for example 53 for a 30-day
		// month. The last two show one repair and one foreign-phone punch.
		assertEquals(days + " 7次 1次 " + (2 * days - 7) + "次 1次 1次", shown(R.id.kaoqin_chuqin_T) + " " + shown(R.id.kaoqin_quanbu_T)
				+ " " + shown(R.id.kaoqin_chidao_T) + " " + shown(R.id.kaoqin_weidaka_T) + " " + shown(R.id.kaoqin_buka_T)
				+ " " + shown(R.id.kaoqin_yichangdaka_T));

		click(R.id.kaoqin_weidaka_RL);
		// Days 1, 3 and 4 have both punches, and every other day, day 2 included, lacks at least
		// one.
		assertEquals(days - 3, rows());
		click(R.id.kaoqin_buka_RL);
		// The repaired day 3 is the only row under this filter, and its button reads as already
		// repaired.
		assertEquals(MONTH.format(DateTimeFormatter.ofPattern("MM月03日")), text(row().findViewById(R.id.itemKaoqin_date_T)));
		assertEquals("已补卡", text(row().findViewById(R.id.itemKaoqin_amBuka_B)));
		click(R.id.kaoqin_chidao_RL);
		assertEquals(1, rows());
		// Day 1's late on-duty time.
		assertEquals("09:30", text(row().findViewById(R.id.itemKaoqin_am_T)));
		assertEquals("已提交申请", toastAfterClick(row().findViewById(R.id.itemKaoqin_amBuka_B)));
		assertEquals("补卡中", text(row().findViewById(R.id.itemKaoqin_amBuka_B)));
		click(R.id.kaoqin_yichangdaka_RL);
		assertEquals(1, rows());
		// Day 4's on-duty punch came from the other phone, so its exception button is offered.
		assertEquals("已提交申请", toastAfterClick(row().findViewById(R.id.itemKaoqin_amYichang_B)));
		assertEquals("申请中", text(row().findViewById(R.id.itemKaoqin_amYichang_B)));
		// The seeded entry, the repaired request added above and the two applications made here.
		assertEquals(4, BackendStub.data().getJSONArray("Requests").size());

		click(R.id.kaoqin_right_Img);
		click(R.id.kaoqin_right_Img);
		click(R.id.kaoqin_right_Img);
		// The third right click, made at the current month, must not move past it.
		assertEquals(LocalDate.now().format(label), shown(R.id.kaoqin_date_T));
	}
}
