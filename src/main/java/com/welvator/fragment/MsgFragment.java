package com.welvator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvator.activity.MainActivityNew;
import com.welvator.activity.WebActivity;
import com.welvator.adapter.MsgAdapter;
import com.welvator.bean.GetMyMessageList_Result;
import com.welvator.bean.Msg;
import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.GeneralPostTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.welvator.view.RefreshLayout;

import java.util.List;

/**
 * Shows the current company's message list with pull-to-refresh and load-more. It keeps an unread
 * count on its own tip and on the main activity's red point, and reports a message as read when it
 * is opened. getData's callback merges each page into list; showList then pushes list into the
 * adapter and recounts unread items. Each request installs a new callback in getMsgListCallback,
 * and only that latest callback may apply its result.
 */
public class MsgFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    /**
     * Set while the view exists and cleared in onDestroy, giving other code a handle on the live
     * fragment.
     */
    public static MsgFragment instance;

    private GeneralGetTask getMsgListTask;
    private TaskCallBack getMsgListCallback;
    /**
     * Null until a page arrives or after a refresh answered with code 0; otherwise holds the
     * loaded pages in display order.
     */
    private List<Msg> list;
    private TextView tip2T;
    private RefreshLayout swipeLayout;
    private MsgAdapter adapter;
    private ListView listView;
    private TextView tipT;
    private GeneralPostTask sendReadPostTask;
    private TaskCallBack sendReadCallback;

    public MsgFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View view = inflater.inflate(R.layout.fragment_msg, container, false);

        tipT = view.findViewById(R.id.msg_tip_T);
        tip2T = view.findViewById(R.id.msg_tip2_T);
        swipeLayout = view.findViewById(R.id.swipe_container);
        listView = view.findViewById(R.id.list);

        // Scrolls to the first message whose Status is "2"; does nothing while no list is loaded.
        tipT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list == null || list.isEmpty())
                    return;
                for (int i = 0; i < list.size(); i++) {
                    if ("2".equals(list.get(i).Status)) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        });
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Msg msg = list.get(position);
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("KEY_WEB_TITLE", msg.Title);
                intent.putExtra("KEY_WEB_CONTENT", msg.Subtitle);
                intent.putExtra("KEY_WEB_URL", msg.Remark);
                startActivity(intent);

                // Any status other than "1", "2" included, is reported as read after the page
                // opens.
                if (!"1".equals(msg.Status))
                    setRead(msg);
            }
        });
        // Draws the empty state and a zero count before the first response, creating the adapter
        // with a null list.
        showList();

        swipeLayout.setRefreshing(true);
        // Id "-1" with refresh asks for the newest page.
        getData("-1", true);

        return view;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Reports msg as read to the server. Only Code "1" marks msg read locally and redraws the
     * list, lowering the unread count. Any other code leaves the message unread, so it is reported
     * again the next time it is opened.
     */
    private void setRead(final Msg msg) {
        sendReadCallback = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result, String errorTip) {
                // Drops results after onDestroy. Each report carries its own msg, so one replaced
                // by a later setRead still marks its message read.
                if (context == null)
                    return;

                hidePopTip();
                if (result != null) {
                    Normal_Result r = (Normal_Result) result;
                    if ("1".equals(r.Code)) {
                        msg.Status = "1";
                        showList();
                    } else if ("2".equals(r.Code)) {
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        };

        Bundle params = new Bundle();
        params.putString("AppKey", Staticc.companyInfo.AppKey);
        params.putString("MsgId", msg.Id);
        params.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        // Each call starts its own task; the field keeps only the latest, and earlier tasks still
        // complete.
        sendReadPostTask = new GeneralPostTask(null, null, context, params,
                NetConst.ServerIP + "/CompanyService/http/AddMessageLogByPost",
                Normal_Result.class, sendReadCallback);
        sendReadPostTask.execute();
    }

    @Override
    public void onRefresh() {
        // Ends any load-more spinner before refreshing; a failure here is only printed, so the
        // refresh still runs.
        try {
            swipeLayout.setLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getData("-1", true);
    }

    @Override
    public void onLoad() {
        // Load-more uses the last message's Id as the cursor: a last Id of "57" sends msgId "57"
        // with msgNewOrOld "old". With nothing loaded it falls back to "-1".
        String id = "-1";
        if (list != null && !list.isEmpty())
            id = list.get(list.size() - 1).Id;
        getData(id, false);
    }

    public void getData(String msgId, final boolean refresh) {
        // Without a company there is nothing to query, so only the spinners are stopped.
        if (Staticc.companyInfo == null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.setLoading(false);
            return;
        }
        // The field is replaced before the task starts, so onPost of any earlier request fails the
        // identity check and returns.
        getMsgListCallback = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result, String msg) {
                if (context == null || getMsgListCallback != this)
                    return;

                getMsgListTask = null;
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);

                // A null result shows a network-error tip for 1200 ms and leaves list unchanged.
                if (result == null) {
                    showPopTip(listView, R.layout.poptip_error, "网络错误", true);
                } else {
                    GetMyMessageList_Result r = (GetMyMessageList_Result) result;
                    if ("1".equals(r.Code)) {
                        final List<Msg> page = r.Value;
                        if (page == null) {
                            showPopTip(listView, R.layout.poptip_error, "服务器正在维护", true);
                        } else {
                            // Refresh replaces the loaded pages and load-more appends to them: 10
                            // loaded plus a page of 10 gives 20. With nothing loaded, the page
                            // becomes list in both cases.
                            if (list != null && !list.isEmpty()) {
                                if (refresh)
                                    list = page;
                                else
                                    list.addAll(page);
                            } else {
                                list = page;
                            }
                            showList();
                        }
                    } else if ("0".equals(r.Code)) {
                        if (refresh) {
                            list = null;
                            showList();
                        }
                    } else {
                        showPopTip(listView, R.layout.poptip_error, r.Message, true);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Only the refresh spinner is stopped here; the load-more one is left as it is.
                getMsgListTask = null;
                swipeLayout.setRefreshing(false);
            }
        };

        Bundle params = new Bundle();
        params.putString("appKey", Staticc.companyInfo.AppKey);
        params.putString("orgId", Staticc.companyInfo.OrganizationId);
        params.putString("msgId", msgId);
        params.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        params.putString("msgNewOrOld", refresh ? "new" : "old");
        params.putString("pageSize", "10");
        getMsgListTask = new GeneralGetTask(null, null, context, params,
                NetConst.ServerIP, "/CompanyService/http/GetMyMessageList",
                GetMyMessageList_Result.class, getMsgListCallback);
        getMsgListTask.execute();
    }

    private void showList() {
        // The counts are recomputed first, so the tips match the list about to be shown.
        checkUnread();
        // INVISIBLE rather than GONE keeps the empty tip's space in the layout.
        if (list == null || list.isEmpty())
            tip2T.setVisibility(View.VISIBLE);
        else
            tip2T.setVisibility(View.INVISIBLE);
        // The adapter is created once and then handed each new list reference, because a refresh
        // may replace list outright.
        if (adapter == null) {
            adapter = new MsgAdapter(context, list);
            listView.setAdapter(adapter);
        } else {
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts messages whose Status is not "1": statuses "0", "1" and "2" give 2. It writes to
     * MainActivityNew.instance's red point, so that activity must be alive when this runs.
     */
    private void checkUnread() {
        int count = 0;
        if (list != null && !list.isEmpty()) {
            for (Msg msg : list) {
                if (!"1".equals(msg.Status))
                    count++;
            }
        }
        tipT.setText("有" + count + "条消息未读");
        tipT.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        MainActivityNew.instance.redpointT.setText(count+"");
        MainActivityNew.instance.redpointT.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
