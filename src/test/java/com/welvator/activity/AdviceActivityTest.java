/*
 * Exercises AdviceActivity after KaoqinActivityNewTest.login. The complaint tab's commit button
 * enables only once content, address and contact are all filled. Committing posts type 1 and
 * clears the fields. The suggestion tab, shown by tapping its header, posts type 2, and tapping
 * the complaint header switches back. What reached the backend is read from the Suggests array in
 * BackendStub.data().
 */
package com.welvator.activity;

import static com.welvator.activity.KaoqinActivityNewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J18: 投诉建议: two tabs, each commits once its three fields are filled in. */
public class AdviceActivityTest extends AppTestBase {
	private AdviceActivity activity;

	@Before
	public void open() throws Exception {
		KaoqinActivityNewTest.login("13800000001");
		activity = Robolectric.setupActivity(AdviceActivity.class);
	}

	/**
	 * Sets the text directly; the commit button's enabled state follows these text changes, which
	 * the asserts rely on.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void commitsAComplaintOnlyWithAllThreeFieldsAndClearsThem() throws Exception {
		View commit = activity.findViewById(R.id.advice_tousuCommit_B);
		// Disabled with nothing typed, and still disabled after two of the three fields.
		assertFalse(commit.isEnabled());
		type(R.id.advice_tousuContent_E, "楼道灯坏了");
		type(R.id.advice_tousuAddress_E, "3-502");
		assertFalse(commit.isEnabled());
		type(R.id.advice_tousuTell_E, "13800000001");
		assertTrue(commit.isEnabled());
		assertEquals("已提交", toastAfterClick(commit));
		JSONObject sent = BackendStub.data().getJSONArray("Suggests").getJSONObject(0);
		// Joins six fields of the first stored suggestion into one string, so a single assert
		// checks them all in order.
		assertEquals("AK1001 E1001 1 3-502 13800000001 楼道灯坏了", sent.getString("AppKey") + " " + sent.getString("EmployeeId") + " "
				+ sent.getString("Type") + " " + sent.getString("RoomNo") + " " + sent.getString("Contact") + " " + sent.getString("Content"));
		// The concatenation is empty only if each of the three fields was cleared.
		assertEquals("", text(activity.findViewById(R.id.advice_tousuContent_E)) + text(activity.findViewById(R.id.advice_tousuAddress_E))
				+ text(activity.findViewById(R.id.advice_tousuTell_E)));
		assertFalse(commit.isEnabled());
	}

	@Test
	public void theSuggestionTabCommitsTypeTwo() throws Exception {
		// tap clears xUtils' click guard first, so this click is not dropped as too close to an
		// earlier one.
		tap(activity.findViewById(R.id.advice_jianyi_RL));
		assertEquals(View.GONE, activity.findViewById(R.id.advice_tousu_LL).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.advice_jianyi_LL).getVisibility());
		type(R.id.advice_jianyiContent_E, "增加停车位");
		type(R.id.advice_jianyiAddress_E, "B区");
		type(R.id.advice_jianyiTell_E, "13800000001");
		assertEquals("已提交", toastAfterClick(activity.findViewById(R.id.advice_jianyiCommit_B)));
		assertEquals("2 增加停车位", BackendStub.data().getJSONArray("Suggests").getJSONObject(0).getString("Type") + " "
				+ BackendStub.data().getJSONArray("Suggests").getJSONObject(0).getString("Content"));
		// Switching back shows the tabs toggle in both directions.
		tap(activity.findViewById(R.id.advice_tousu_RL));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.advice_tousu_LL).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.advice_jianyi_LL).getVisibility());
	}
}
