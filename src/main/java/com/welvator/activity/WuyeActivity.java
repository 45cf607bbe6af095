/*
 * Shows the property-service screen, with a header naming the current community taken from
 * Staticc.companyInfo and four buttons. The repair button opens a reusable dialog listing the
 * entries of Staticc.companyInfo.ContactList, and tapping an entry dismisses it and dials that
 * contact through DialUtil. The advice button starts AdviceActivity, and the pay button only shows
 * a toast. Both the header and the dialog read the shared Staticc state each time they are used,
 * so they reflect whatever it holds at that moment.
 */
package com.welvator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvator.bean.Contact;
import com.welvator.powergo.R;
import com.welvator.util.DialUtil;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 物业服务
 */
@ContentView(R.layout.activity_wuye)
public class WuyeActivity extends BaseActivity {

	@ViewInject(R.id.wuye_companyName_T)
	private TextView companyNameT;

	/**
	 * Built together on the first select() call and then kept for the activity's lifetime, so
	 * selectLV is null until the repair button has succeeded once.
	 */
	private AlertDialog alertDlg;
	private ListView selectLV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		if (Staticc.companyInfo != null) {
			companyNameT.setText("您现在所在小区：" + Staticc.companyInfo.CompanyName);
		}
	}

	@Event(R.id.wuye_back_Img)
	private void back(View v) {
		finish();
	}

	@Event(R.id.wuye_fix_B)
	private void fix(View v) {
		// Opens the list only when there is at least one contact; getView and onItemClick index
		// ContactList with no null checks of their own.
		if (Staticc.companyInfo != null && Staticc.companyInfo.ContactList != null && !Staticc.companyInfo.ContactList.isEmpty()) {
			select();
		} else {
			Toastt.shortToast(context, "很抱歉，暂无联系方式");
		}
	}

	@Event(R.id.wuye_advice_B)
	private void advice(View v) {
		startActivity(new Intent(context, AdviceActivity.class));
	}

	@Event(R.id.wuye_pay_B)
	private void pay(View v) {
		Toastt.shortToast(context, "正在建设中，敬请谅解");
	}

	/**
	 * 物业联系方式列表
	 */
	public void select() {
		// Builds the dialog once, and later calls reuse the same dialog and list view.
		if (alertDlg == null) {
			View view = inflater.inflate(R.layout.alert_select, null);
			selectLV = (ListView) view.findViewById(R.id.alertSelect_lv);

			alertDlg = new AlertDialog.Builder(this).setView(view).create();
			alertDlg.setCanceledOnTouchOutside(true);
		}
		alertDlg.show();

		// A new adapter is set on each call, so a ContactList that changed since the last opening
		// is shown as it is now.
		selectLV.setAdapter(new BaseAdapter() {

			private Tag tag;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_alert_select, null);
					tag = new Tag();

					tag.text = (TextView) convertView.findViewById(R.id.itemAlertSelect_Text);
					convertView.setTag(tag);
				} else {
					tag = (Tag) convertView.getTag();
				}

				// The row position is used directly as the ContactList index, and onItemClick
				// relies on the same mapping.
				Contact contact = Staticc.companyInfo.ContactList.get(position);
				// The row shows the title and content joined by a single space, and the content
				// part is what gets dialled.
				tag.text.setText(contact.ContactTitle + " " + contact.ContactContent);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// A null companyInfo or ContactList throws here, and the list then shows zero rows
				// instead of crashing.
				try {
					return Staticc.companyInfo.ContactList.size();
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}

			class Tag {
				TextView text;
			}
		});

		selectLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before dialling so it is already gone when the dialer
				// opens.
				alertDlg.dismiss();

				Contact contact = Staticc.companyInfo.ContactList.get(position);
				DialUtil.dial(context, contact.ContactContent);
			}
		});
	}

}
