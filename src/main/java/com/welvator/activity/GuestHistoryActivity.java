/*
 * Shows the user's guest-key history in a pull-to-refresh list. getHistory runs on create and on
 * each swipe, fetching the list for the current AppKey and LoginID, and its callback replaces list
 * and pushes it through showList. getHistoryListTask doubles as an in-flight flag: it is set when
 * a request starts and cleared in onPost or onCancel, and a swipe only fetches while it is null.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvator.adapter.ShareHistoryAdapter;
import com.welvator.bean.GetTempKeyList_Result;
import com.welvator.bean.ShareHistory;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;

import java.util.ArrayList;
import java.util.List;

public class GuestHistoryActivity extends BaseActivity {

	private ImageView backImg;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;

	/**
	 * Reassigned per request; onPost ignores replies whose callback is no longer the current one.
	 */
	private TaskCallBack getHistoryListCallback;
	private GeneralGetTask getHistoryListTask;
	private List<ShareHistory> list;
	private ShareHistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_history);

		initViews();
		getHistory();
	}

	private void initViews() {
		backImg = (ImageView) findViewById(R.id.history_back_Img);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_SwipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Skips the fetch while a request is in flight, so repeated swipes do not stack
				// requests.
				if (getHistoryListTask == null)
					getHistory();
			}
		});
		listView = (ListView) findViewById(R.id.history_LV);
		showList();
	}

	private void getHistory() {
		getHistoryListCallback = new TaskCallBack() {

			@Override
			public void onPre() {
				swipeRefreshLayout.setRefreshing(true);
			}

			@Override
			public void onPost(Object data, String msg) {
				// No pop tip gates this reply; the swipe indicator serves as the progress display.
				if (context == null || getHistoryListCallback != this)
					return;
				getHistoryListTask = null;
				swipeRefreshLayout.setRefreshing(false);
				if (data == null) {
					showPopTip(listView, R.layout.poptip_error, "网络错误", true);
				} else {
					GetTempKeyList_Result result = (GetTempKeyList_Result) data;
					if ("1".equals(result.Code)) {
						List<ShareHistory> temp = result.Value;
						if (temp == null)
							showPopTip(listView, R.layout.poptip_error, "服务器正在维护", true);
						else {
							list = temp;
							showList();
						}
					} else if ("0".equals(result.Code)) {
						if (list != null && !list.isEmpty()) {
							list = null;
							showList();
						}
					} else
						showPopTip(listView, R.layout.poptip_error, result.Message, true);
				}
			}

			@Override
			public void onCancel() {
				getHistoryListTask = null;
				swipeRefreshLayout.setRefreshing(false);
			}
		};
		String httpUrl = NetConst.ServerIP + "/KeyService/http/GetTempKeyList/" + Staticc.companyInfo.AppKey + "/"
				+ Staticc.account.LoginID + "/1/9999";
		getHistoryListTask = new GeneralGetTask(null, null, context, null, httpUrl, "", GetTempKeyList_Result.class,
				getHistoryListCallback);
		getHistoryListTask.execute();
	}

	private void showList() {
		// Replacing null with an empty list keeps the adapter from ever holding null; the first
		// call, from initViews, creates the adapter with no rows before any data arrives.
		if (list == null) {
			list = new ArrayList<ShareHistory>();
		}
		if (null == adapter) {
			adapter = new ShareHistoryAdapter(context, list);
			listView.setAdapter(adapter);
		} else {
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}
	}
}
