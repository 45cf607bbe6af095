/*
 * Tests the message tab of MainActivityNew against the stub's messages. Setup stores a login,
 * opens the tab and waits for the first page of ten and for the key list. One test scrolls to the
 * end to load the remaining two, then opens a message. Opening it starts WebActivity and records
 * the message as read, lowering the unread count in both the tab tip and the red dot. The other
 * test refreshes to pick up a new message, keeps the list through a network failure, and shows the
 * empty state when the server has no messages.
 */
package com.welvator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.activity.MainActivityNew;
import com.welvator.activity.WebActivity;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** J8: the 消息 tab of 维拓科技 (12 messages, 1..9 read, 12 pinned): pages, load more, refresh, unread counts, reading. */
public class MsgFragmentTest extends AppTestBase {
	private MainActivityNew main;
	private ListView list;

	@Before
	public void openMsgTab() throws Exception {
		BackendStub.start();
		storeLogin("13800000001", null);
		main = Robolectric.setupActivity(MainActivityNew.class);
		main.findViewById(R.id.main_msg_LL).performClick();
		list = main.findViewById(R.id.list);
		// Waits for both the message list and the open page's key list, which load separately; ten
		// rows is the first page.
		waitFor(() -> list.getCount() == 10 && OpenFragment.instance.keys != null);
	}

	private String text(int id) {
		TextView t = main.findViewById(id);
		// A hidden view reads as empty text, so the empty state can assert that the tip and the
		// red dot are hidden.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private String title(int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemMsg_title_T)).getText().toString();
	}

	@Test
	public void newestTenThenOlderAtTheEndAndOpeningMarksRead() throws Exception {
		assertEquals("端午值班表", title(0));
		assertEquals("电梯检修", title(9));
		assertEquals("有3条消息未读", text(R.id.msg_tip_T));
		assertEquals("3", text(R.id.main_redpoint_T));

		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		// The list's scroll listener is read from its private field by reflection; an idle scroll
		// state with the last row visible makes the fragment load the remaining messages.
		AbsListView.OnScrollListener atEnd = ReflectionHelpers.getField(list, "mOnScrollListener");
		atEnd.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 12);
		assertEquals("五一放假通知", title(11));

		// Position 1 is message 11, one of the three unread; opening it records the read in the
		// stub and drops the count from 3 to 2.
		list.performItemClick(null, 1, 0);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("停车位调整", web.getStringExtra("KEY_WEB_TITLE"));
		assertEquals("http://server.welvator.example/Web/Message/11", web.getStringExtra("KEY_WEB_URL"));
		waitFor(() -> text(R.id.msg_tip_T).equals("有2条消息未读"));
		assertEquals("有2条消息未读", text(R.id.msg_tip_T));
		assertEquals("2", text(R.id.main_redpoint_T));
		assertTrue(BackendStub.data().getJSONArray("MessageReads").contains(JSON.parseObject("{EmployeeId:'E1001',MsgId:'11'}")));
	}

	@Test
	public void refreshShowsNewOnesThenNoneAndNetworkErrors() throws Exception {
		// Clones the first stored message with id 14 and a new title, so refresh finds one newer
		// message; the list stays at ten rows and the unread count rises from 3 to 4.
		JSONObject fresh = (JSONObject) BackendStub.data().getJSONArray("Messages").getJSONObject(0).clone();
		BackendStub.data().getJSONArray("Messages").add(fresh.fluentPut("Id", "14").fluentPut("Title", "新的通知"));
		MsgFragment.instance.onRefresh();
		waitFor(() -> title(0).equals("新的通知"));
		assertEquals(10, list.getCount());
		assertEquals("4", text(R.id.main_redpoint_T));

		String server = NetConst.ServerIP;
		NetConst.ServerIP = "http://127.0.0.1:9";
		try {
			MsgFragment.instance.onRefresh();
			// The failure is shown through the fragment's popTip, and the list keeps its ten rows.
			waitFor(() -> MsgFragment.instance.popTip != null && MsgFragment.instance.popTip.isShowing());
		} finally {
			NetConst.ServerIP = server;
		}
		assertEquals("网络错误", ((TextView) MsgFragment.instance.popTip.getContentView().findViewById(R.id.popTip_msg_T)).getText());
		assertEquals(10, list.getCount());

		// With no messages left, refresh empties the list and shows the empty-state text, while
		// the tip and the red dot hide.
		BackendStub.data().getJSONArray("Messages").clear();
		MsgFragment.instance.onRefresh();
		waitFor(() -> list.getCount() == 0);
		assertEquals("暂无消息", text(R.id.msg_tip2_T));
		assertEquals("", text(R.id.msg_tip_T));
		assertEquals("", text(R.id.main_redpoint_T));
	}
}
