/*
 * Tests the administration screen. Its two rows open WebActivity with a title and a URL built from
 * the user's employee id, the organization id for the ranking row, and today's date as the Tim
 * parameter. The back icon finishes the screen.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvator.AppTestBase;
import com.welvator.powergo.R;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J16: 企业行政 opens the ranking and statistics pages for the user's ids and today. */
public class XingzhengActivityTest extends AppTestBase {
	@Test
	public void opensTheRankingAndStatisticsPagesForTheUserAndToday() throws Exception {
		KaoqinActivityNewTest.login("13800000001");
		XingzhengActivity activity = Robolectric.setupActivity(XingzhengActivity.class);
		tap(activity.findViewById(R.id.xingzheng_paiming_LL));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("考勤排名", web.getStringExtra("KEY_WEB_TITLE"));
		// LocalDate.now() prints as yyyy-MM-dd, the form expected in the Tim parameter.
		assertEquals("http://server.welvator.example/Web/MyRanking?EmployeeId=E1001&OrganizationId=ORG1&Tim=" + LocalDate.now(),
				web.getStringExtra("KEY_WEB_URL"));
		tap(activity.findViewById(R.id.xingzheng_tongji_LL));
		web = shadowOf(activity).getNextStartedActivity();
		assertEquals("考勤统计", web.getStringExtra("KEY_WEB_TITLE"));
		assertEquals("http://server.welvator.example/Web/RankingCount?EmployeeId=E1001&Tim=" + LocalDate.now(),
				web.getStringExtra("KEY_WEB_URL"));
		tap(activity.findViewById(R.id.xingzheng_back_Img));
		assertTrue(activity.isFinishing());
	}
}
