/*
 * Binds a list of Msg items to rows that show a type label, a title, a publish time and an image.
 * The label's background is chosen from the message type, and the title colour from the read
 * status. Row views are recycled with a cached holder stored in each view's tag.
 */
package com.welvator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvator.bean.Msg;
import com.welvator.powergo.R;

import java.util.List;

import org.xutils.x;

public class MsgAdapter extends MyBaseAdapter {

	private LayoutInflater inflater;
	private List<Msg> list;
	private Context context;

	private class Tag {
		ImageView img;
		TextView typeT, titleT, unreadT, timeT;
	}

	/**
	 * One holder field is shared by all getView calls and reassigned on each call.
	 */
	private Tag tag;

	public MsgAdapter(Context context, List<Msg> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void setList(List<Msg> list) {
		this.list = list;
	}

	/**
	 * A null list gives zero rows.
	 */
	public int getCount() {
		if (list == null) {
			return 0;
		}
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_msg, null);
			tag = new Tag();

			tag.typeT = (TextView) view.findViewById(R.id.itemMsg_type_T);
			tag.titleT = (TextView) view.findViewById(R.id.itemMsg_title_T);
			tag.timeT = (TextView) view.findViewById(R.id.itemMsg_time_T);
			tag.unreadT = (TextView) view.findViewById(R.id.itemMsg_unread_T);
			tag.img = (ImageView) view.findViewById(R.id.itemMsg_pic_Img);

			view.setTag(tag);
		} else {
			tag = (Tag) view.getTag();
		}

		Msg msg = list.get(position);
		tag.typeT.setText(msg.TypeStr);

		// 按消息类型设置标签底色
		if ("1".equals(msg.Type)) {
			// Type "1" and any unmatched type, null included, both end up with the msg_1 colour,
			// so every branch sets a colour and a recycled row never keeps the previous message's
			// label colour.
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_1));
		} else if ("2".equals(msg.Type)) {
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_2));
		} else if ("3".equals(msg.Type)) {
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_3));
		} else if ("4".equals(msg.Type)) {
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_4));
		} else if ("5".equals(msg.Type)) {
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_5));
		} else {
			// Any other type, null included, keeps the layout's own colour, also in a recycled row.
			tag.typeT.setBackgroundColor(context.getResources().getColor(R.color.msg_1));
		}
		tag.titleT.setText(msg.Title);
		// Only Status "1" uses the read colour; any other value, null included, uses the unread
		// colour.
		tag.titleT.setTextColor(context.getResources().getColor("1".equals(msg.Status) ? R.color.msg_read : R.color.msg_unread));
		tag.timeT.setText(msg.PublishTime);

		// Loads the message's image into the row's ImageView through xUtils, and recycled rows are
		// rebound to the new message's image.
		x.image().bind(tag.img, msg.Image);

		return view;
	}

}
