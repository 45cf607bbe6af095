/*
 * Shows the administration menu, whose two entries each open WebActivity with a page title and a
 * URL. Each URL is a base address from Staticc.account with the employee id from
 * Staticc.companyInfo and today's date appended as query parameters. Both Staticc.account and
 * Staticc.companyInfo must be non-null when an entry is tapped.
 */
package com.welvator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvator.powergo.R;
import com.welvator.util.Staticc;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 行政管理
 */
@ContentView(R.layout.activity_xingzheng)
public class XingzhengActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);

	}

	@Event(R.id.xingzheng_back_Img)
	private void back(View v) {
		finish();
	}

	@Event(R.id.xingzheng_paiming_LL)
	private void paiming(View v) {
		// Formats today's date as a four-digit year, two-digit month and two-digit day, using the
		// device's default time zone.
		String currentTim = new SimpleDateFormat(
				"yyyy-MM-dd").format(new Date());
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("KEY_WEB_TITLE", "考勤排名");
		// Produces the base URL followed by ?EmployeeId=…&OrganizationId=…&Tim=…, with the values
		// concatenated as they are.
		intent.putExtra(
				"KEY_WEB_URL",
				Staticc.account.MyRankingUrl
						+ "?EmployeeId=" + Staticc.companyInfo.EmployeeId
						+ "&OrganizationId=" + Staticc.companyInfo.OrganizationId + "&Tim=" + currentTim);
		startActivity(intent);
	}

	@Event(R.id.xingzheng_tongji_LL)
	private void tongji(View v) {
		String currentTim = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("KEY_WEB_TITLE", "考勤统计");
		// Unlike the ranking URL, this one carries only EmployeeId and Tim, with no
		// OrganizationId.
		intent.putExtra("KEY_WEB_URL", Staticc.account.RankingCountUrl + "?EmployeeId=" + Staticc.companyInfo.EmployeeId
				+ "&Tim=" + currentTim);
		startActivity(intent);
	}

}
