/*
 * Feeds a list view with one row per ShareHistory record, showing its reason name, device name and
 * creation time. A row is built from the recycled view when the list view offers one. A Tag holder
 * caches the row's text views, so findViewById runs only when a row is first inflated. The
 * open-log lines fill a use section, or a placeholder label is shown when there are none.
 */
package com.welvator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvator.bean.ShareHistory;
import com.welvator.powergo.R;

import java.util.List;

public class ShareHistoryAdapter extends MyBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the holder of whichever row getView handled last; it is reassigned on every call, so
     * it carries nothing between rows.
     */
    private Tag tag;
    private List<ShareHistory> list;

    public ShareHistoryAdapter(Context context, List<ShareHistory> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the view to redraw.
     */
    public void setList(List<ShareHistory> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        if (list == null)
            return 0;
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sharehistory, null);
            tag = new Tag();
            tag.typeT = convertView.findViewById(R.id.itemShareHistory_type_T);
            tag.nameT = convertView.findViewById(R.id.itemShareHistory_name_T);
            tag.areaNameT = convertView.findViewById(R.id.itemShareHistory_areaName_T);
            tag.sendTimeT = convertView.findViewById(R.id.itemShareHistory_sendTime_T);
            tag.useTimeT = convertView.findViewById(R.id.itemShareHistory_useTime_T);
            tag.unUseT = convertView.findViewById(R.id.itemShareHistory_unUse_T);
            tag.useLL = convertView.findViewById(R.id.itemShareHistory_use_LL);
            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        final ShareHistory shareHistory = list.get(position);

        tag.typeT.setText(shareHistory.ReasonName);
        tag.areaNameT.setText(shareHistory.DeviceName);
        tag.sendTimeT.setText(shareHistory.CreateTime);

        // Null and empty OpenLogs both count as never used. Otherwise the entries are joined by
        // newlines with no trailing one: ["08:00", "09:30"] gives "08:00\n09:30".
        if (shareHistory.OpenLogs == null || shareHistory.OpenLogs.isEmpty()) {
            tag.unUseT.setVisibility(View.VISIBLE);
            tag.useLL.setVisibility(View.GONE);
        } else {
            tag.unUseT.setVisibility(View.GONE);
            tag.useLL.setVisibility(View.VISIBLE);
            String s = "";
            for (int i = 0; i < shareHistory.OpenLogs.size(); i++) {
                s += shareHistory.OpenLogs.get(i);
                if (i < shareHistory.OpenLogs.size() - 1)
                    s += "\n";
            }
            tag.useTimeT.setText(s);
        }
        return convertView;
    }

    private class Tag {
        TextView typeT;
        TextView nameT;
        TextView areaNameT;
        TextView sendTimeT;
        TextView useTimeT;
        TextView unUseT;
        LinearLayout useLL;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
