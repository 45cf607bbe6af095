/*
 * Drives KaoqinActivityNew under Robolectric against the data that BackendStub serves. login
 * stores an account and puts it and its first company into Staticc. open then starts the activity
 * and waits until the current and previous month pages hold data. Helpers map a date to its pager
 * page and to a grid view, which is looked up by building an R.id field name. Clicking a cell
 * opens that day's dialog. The tests check the hours and ranking labels, the red and blue dots,
 * the normal-day bar, dialog punch times and the repair and exception buttons, including what
 * those buttons add to the stub's Requests array.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.bean.Account;
import com.welvator.fragment.CalendarFragment;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.util.Staticc;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J15: 我的考勤 (KaoqinActivityNew and its 12 CalendarFragment pages) against the backend stand-in. */
public class KaoqinActivityNewTest extends AppTestBase {
	/**
	 * Read once when the class loads, so page indexes, cells and the day counts all agree on which
	 * month is current.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	private KaoqinActivityNew activity;

	/** loginId (password abc123) logged in at the stand-in, kept as LoginActivity keeps it: with its first company. */
	static void login(String loginId) throws Exception {
		// The stub has to be running before storeLogin, whose returned store is then read for the
		// account JSON that parseObject turns into an Account.
		BackendStub.start();
		Staticc.account = JSON.parseObject(storeLogin(loginId, null).readStr("KEY_Account"), Account.class);
		Staticc.companyInfo = Staticc.account.CompanyInfo.get(0);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private void open() throws Exception {
		activity = Robolectric.setupActivity(KaoqinActivityNew.class);
		// Both months must have data because one test moves the pager back one page. The non-empty
		// hours label shows that the summary above the pager has also been filled.
		waitFor(() -> page(TODAY).data != null && page(TODAY.minusMonths(1)).data != null
				&& text(activity.findViewById(R.id.kaoqin2_hours_T)).length() > 0);
	}

	private CalendarFragment page(LocalDate day) {
		// Pages 0 to 11 cover the twelve months ending with today's month. For example, with TODAY
		// in March and day in January, there are 2 whole months between the two firsts, giving
		// index 9.
		int index = 11 - (int) ChronoUnit.MONTHS.between(day.withDayOfMonth(1), TODAY.withDayOfMonth(1));
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("index") == index)
				return (CalendarFragment) f;
		// Reached when no fragment carries that index, for example a future month whose index
		// would exceed 11; callers then fail on the null.
		return null;
	}

	/** The day's cell (kind body) or its dot (red, blue): the grid starts on Sunday. */
	private View cell(LocalDate day, String kind) throws Exception {
		// getValue is 1 for Monday through 7 for Sunday, and % 7 turns Sunday into 0, giving day
		// 1's column in a grid that starts on Sunday. For a month starting on a Wednesday (3), the
		// 10th is slot 3 + 10 - 1 = 12.
		int n = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
		// Builds a name such as calendar_body12_RL or calendar_blue12_Img and reads that static
		// R.id field by reflection; a name with no such field throws NoSuchFieldException.
		return page(day).getView().findViewById(R.id.class.getField("calendar_" + kind + n + (kind.equals("body") ? "_RL" : "_Img")).getInt(null));
	}

	/** Clicks the day and returns its dialog. */
	private Dialog day(LocalDate day) throws Exception {
		cell(day, "body").performClick();
		// Assumes the click shows its dialog at once. If it shows none, this returns whichever
		// dialog was shown last.
		return ShadowDialog.getLatestDialog();
	}

	private int blueDots(LocalDate month) throws Exception {
		int n = 0;
		// Stops at the month's end or at today, whichever comes first, so the current month is
		// counted only up to today and a past month is counted whole.
		for (LocalDate d = month.withDayOfMonth(1); d.getMonth() == month.getMonth() && !d.isAfter(TODAY); d = d.plusDays(1))
			n += cell(d, "blue").getVisibility() == View.VISIBLE ? 1 : 0;
		return n;
	}

	@Test
	public void showsYesterdayTheDotsADayAndTheBarsAndAppliesForARepair() throws Exception {
		login("13800000001");
		open();
		// seed: yesterday 08:52-18:22 (colleagues 8.5 h and 11.5 h), 2 days ago late, 5 days ago late but repaired
		assertEquals("9.5", text(activity.findViewById(R.id.kaoqin2_hours_T)));
		// Of the two colleagues, only the one at 8.5 h worked less than 9.5 h, so the user beats 1
		// of 2, which is 50%.
		assertEquals("打败了公司50%的小伙伴，继续加油哦", text(activity.findViewById(R.id.kaoqin2_percent_T)));
		assertEquals(View.VISIBLE, cell(TODAY.minusDays(1), "blue").getVisibility());
		assertEquals(View.VISIBLE, cell(TODAY.minusDays(2), "red").getVisibility());
		// A late day carries only the red dot.
		assertEquals(View.INVISIBLE, cell(TODAY.minusDays(2), "blue").getVisibility());
		// The late day that was repaired counts as normal and shows blue.
		assertEquals(View.VISIBLE, cell(TODAY.minusDays(5), "blue").getVisibility());

		// the bars of the month shown: every day is a work day, the normal ones are the blue ones
		View bar = activity.findViewById(R.id.kaoqin2_normal_V);
		int blue = blueDots(TODAY);
		assertEquals(blue + "天", text(activity.findViewById(R.id.kaoqin2_normal_T)));
		// The bar takes its container's share of the days so far. For example, a 300 px container
		// with 6 blue days out of 10 gives 300 * 6 / 10 = 180. The integer arithmetic truncates
		// any remainder.
		assertEquals(activity.findViewById(R.id.kaoqin2_normal_LL).getLayoutParams().width * blue / TODAY.getDayOfMonth(),
				bar.getLayoutParams().width);
		((ViewPager) activity.findViewById(R.id.kaoqin2_VP)).setCurrentItem(10);
		// Page 10 is the previous month, so the label must now count that month's blue dots.
		assertEquals(blueDots(TODAY.minusMonths(1)) + "天", text(activity.findViewById(R.id.kaoqin2_normal_T)));

		Dialog dialog = day(TODAY.minusDays(2));
		assertEquals("上班 09:16", text(dialog.findViewById(R.id.alertDaka_amTime_T)));
		assertEquals("下班 18:03", text(dialog.findViewById(R.id.alertDaka_pmTime_T)));
		// 09:16 to 18:03 is 8 hours 47 minutes.
		assertEquals("今日共8小时47分钟", text(dialog.findViewById(R.id.alertDaka_tip_T)));
		TextView repair = dialog.findViewById(R.id.alertDaka_amBuka_T);
		assertEquals("申请补卡", text(repair));
		// toastAfterClick clicks the view and returns the toast it raised. The text must then
		// switch to the pending label.
		assertEquals("已提交申请", toastAfterClick(repair));
		assertEquals("补卡中", text(repair));
		// The new request is expected at index 1, after the entry already in the seeded Requests.
		JSONObject request = BackendStub.data().getJSONArray("Requests").getJSONObject(1);
		// Joining the five fields into one string lets a single assertion report them all. As with
		// the seeded requests in these tests, TypeId 1 with AttTypeId 1 is an on-duty repair, and
		// State 3 is the state of a new application.
		assertEquals("E1001 " + TODAY.minusDays(2) + " 1 1 3", request.getString("EmployeeId") + " " + request.getString("Date")
				+ " " + request.getString("TypeId") + " " + request.getString("AttTypeId") + " " + request.getString("State"));
	}

	@Test
	public void aDayWithoutPunchesAfterOneWithoutRepairButtonsOffersTheRepair() throws Exception {
		login("13800000003");
		// 王五's on-duty exception of yesterday is approved too: that day offers no repair
		JSONObject approved = JSONObject.parseObject("{EmployeeId:'E1003',TypeId:'2',AttTypeId:'1',State:'4'}");
		// The date depends on when the test runs, so it is added after parsing the fixed fields.
		approved.put("Date", TODAY.minusDays(1).toString());
		BackendStub.data().getJSONArray("Requests").add(approved);
		// Reading phone state is refused, so the application submitted at the end must go through
		// without a device id.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);
		open();
		Dialog dialog = day(TODAY.minusDays(1));
		TextView am = dialog.findViewById(R.id.alertDaka_amBuka_T), pm = dialog.findViewById(R.id.alertDaka_pmBuka_T);
		// Joined so that one assertion shows both visibilities.
		assertEquals(View.GONE + " " + View.GONE, am.getVisibility() + " " + pm.getVisibility());
		// a day of the same month (the same dialog) without punches
		day(TODAY.minusDays(1).getMonth() == TODAY.getMonth() ? TODAY : TODAY.minusDays(2));
		// am and pm were taken from the first dialog, so these checks prove that the same dialog
		// was refilled for the new day.
		assertEquals(View.VISIBLE + " 申请补卡 " + View.VISIBLE + " 申请补卡",
				am.getVisibility() + " " + text(am) + " " + pm.getVisibility() + " " + text(pm));
		assertEquals("已提交申请", toastAfterClick(pm));
	}

	@Test
	public void aMissingPunchIsNotCountedARefusalIsShownAndAnExceptionStaysPending() throws Exception {
		login("13800000001");
		open();
		// Three days ago has an on-duty punch and no off-duty one.
		Dialog dialog = day(TODAY.minusDays(3));
		assertEquals("上班 08:45", text(dialog.findViewById(R.id.alertDaka_amTime_T)));
		assertEquals("下班 缺卡", text(dialog.findViewById(R.id.alertDaka_pmTime_T)));
		assertEquals("今日未计入工时", text(dialog.findViewById(R.id.alertDaka_tip_T)));
		TextView repair = dialog.findViewById(R.id.alertDaka_pmBuka_T);
		assertEquals("申请补卡", text(repair));
		// applied for meanwhile on another phone: the stand-in refuses and the button stays
		JSONObject other = JSONObject.parseObject("{EmployeeId:'E1001',TypeId:'1',AttTypeId:'2',State:'3'}");
		other.put("Date", TODAY.minusDays(3).toString());
		BackendStub.data().getJSONArray("Requests").add(other);
		// The refusal leaves the button in its original state rather than marking it pending.
		assertEquals("已提交过申请", toastAfterClick(repair));
		assertEquals("申请补卡", text(repair));

		// 王五's off-duty punch yesterday came from another phone
		login("13800000003");
		open();
		dialog = day(TODAY.minusDays(1));
		TextView exception = dialog.findViewById(R.id.alertDaka_pmException_T);
		// With an off-duty punch on record there is nothing to repair, so only the exception
		// button is offered.
		assertEquals(View.GONE, dialog.findViewById(R.id.alertDaka_pmBuka_T).getVisibility());
		assertEquals("申请异常", text(exception));
		assertEquals("已提交申请", toastAfterClick(exception));
		assertEquals("申请中", text(exception));
		// Reopening reloads from the server, so the red dot and the pending label must come from
		// the stored application, not from the earlier screen.
		open();
		assertEquals(View.VISIBLE, cell(TODAY.minusDays(1), "red").getVisibility());
		assertEquals("申请中", text(day(TODAY.minusDays(1)).findViewById(R.id.alertDaka_pmException_T)));
	}

	@Test
	public void anAvatarWithoutHttpIsKeptWhole() throws Exception {
		login("13800000001");
		// A relative path with no http prefix; the activity must leave it unchanged and still
		// compute the hours.
		Staticc.account.Image = "Upload/1.png";
		open();
		assertEquals("Upload/1.png", Staticc.account.Image);
		assertEquals("9.5", text(activity.findViewById(R.id.kaoqin2_hours_T)));
	}

	@Test
	public void createsWithNeitherAccountNorCompany() throws Exception {
		// No login and no BackendStub.start here. Creation alone must succeed and leave the
		// username label empty.
		activity = Robolectric.setupActivity(KaoqinActivityNew.class);
		assertEquals("", text(activity.findViewById(R.id.kaoqin2_username_T)));
	}
}
