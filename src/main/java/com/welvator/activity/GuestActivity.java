/*
 * Lets the user pick a visit reason and one of their keys, then requests a temporary guest key
 * from the server and passes its link to either the weixin share helper or the SMS app. Reasons
 * are fetched through GeneralGetTask on first use and cached in reasons, while keys are read from
 * OpenFragment.instance rather than fetched here. Each list is shown in a lazily built AlertDialog
 * whose item click stores the choice and echoes its name on the button. getTempKey refuses to run
 * until both choices exist, and its callback picks the share path from the isWeixin flag.
 */
package com.welvator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvator.bean.EmplayeeKey;
import com.welvator.bean.GetTempKeyReason_Result;
import com.welvator.bean.Reason;
import com.welvator.bean.SendTempKey_Result;
import com.welvator.bean.TempKey;
import com.welvator.fragment.OpenFragment;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.PublicShare;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.util.List;

public class GuestActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backImg;
	private TextView historyT;// 访客记录
	private Button reasonB;// 选择事由
	private Button keyB;// 选择钥匙
	private Button weixinB;// 微信分享
	private Button messageB;// 短信分享

	/**
	 * Reassigned on every getReasons call; onPost compares against it so a reply from an older,
	 * superseded request is dropped.
	 */
	private TaskCallBack getReasonsCallback;
	private GeneralGetTask getReasonsTask;
	/**
	 * Cached after the first non-null reply; once non-empty, the reason button reopens the dialog
	 * without another request.
	 */
	private List<Reason> reasons;
	private AlertDialog alertSelectReason;
	private ListView selectReasonLV;

	/**
	 * Both selections stay null until the user picks from a dialog, and getTempKey refuses to send
	 * while either is null.
	 */
	private Reason currentReason;
	private EmplayeeKey currentEmplayeeKey;

	private TaskCallBack getTempKeyCallback;
	private GeneralGetTask getTempKeyTask;
	/**
	 * Set only on a successful SendTempKey reply; shareToWX and shareToMsg read it and assume it
	 * is non-null.
	 */
	private TempKey tempKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		backImg = (ImageView) findViewById(R.id.guest_back_Img);
		historyT = (TextView) findViewById(R.id.guest_history_T);
		reasonB = (Button) findViewById(R.id.guest_selectReason_B);
		keyB = (Button) findViewById(R.id.guest_selectKey_B);
		weixinB = (Button) findViewById(R.id.guest_weixin_B);
		messageB = (Button) findViewById(R.id.guest_message_B);

		backImg.setOnClickListener(this);
		historyT.setOnClickListener(this);
		reasonB.setOnClickListener(this);
		keyB.setOnClickListener(this);
		weixinB.setOnClickListener(this);
		messageB.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guest_back_Img:
			finish();
			break;
		case R.id.guest_history_T:
			startActivity(new Intent(this, GuestHistoryActivity.class));
			break;
		case R.id.guest_selectReason_B:
			// An empty cached list counts as missing, so a previous empty reply triggers a fresh
			// fetch instead of opening an empty dialog.
			if (null == reasons || reasons.isEmpty())
				getReasons();
			else
				selectReason();
			break;
		case R.id.guest_selectKey_B:
			selectKey();
			break;
		case R.id.guest_weixin_B:
			getTempKey(true);
			break;
		case R.id.guest_message_B:
			getTempKey(false);
			break;
		default:
			break;
		}
	}

	// 事由
	private void getReasons() {
		getReasonsCallback = new TaskCallBack() {

			@Override
			public void onPre() {
				showPopTip(backImg, R.layout.poptip_pro, "正在获取", false);
			}

			@Override
			public void onPost(Object data, String msg) {
				// Drops the reply if the context is gone, the progress tip was already dismissed,
				// or a newer request has replaced this callback; closing the tip therefore
				// discards the result.
				if (context == null || popTip == null || !popTip.isShowing() || getReasonsCallback != this)
					return;
				hidePopTip();
				if (data == null) {
					showPopTip(backImg, R.layout.poptip_error, "网络错误", true);
				} else {
					GetTempKeyReason_Result result = (GetTempKeyReason_Result) data;
					// Code "1" means success, and any other code shows the server's own Message. A
					// null Value under success is reported as maintenance, and an empty list is
					// stored but reported instead of shown.
					if ("1".equals(result.Code)) {
						List<Reason> temp = result.Value;
						if (temp == null)
							showPopTip(backImg, R.layout.poptip_error, "服务器正在维护", true);
						else {
							reasons = temp;
							if (reasons.isEmpty())
								showPopTip(backImg, R.layout.poptip_error, "未获取到", true);
							else
								selectReason();
						}
					} else
						showPopTip(backImg, R.layout.poptip_error, result.Message, true);
				}
			}

			@Override
			public void onCancel() {
				hidePopTip();
			}
		};
		// The reason list is scoped by the company AppKey from Staticc, so companyInfo must be
		// loaded before this screen is used.
		String httpUrl = NetConst.ServerIP + "/KeyService/http/GetTempKeyReason/" + Staticc.companyInfo.AppKey;
		getReasonsTask = new GeneralGetTask(null, null, context, null, httpUrl, "", GetTempKeyReason_Result.class,
				getReasonsCallback);
		getReasonsTask.execute();
	}

	public void selectReason() {
		// The dialog and its ListView are built once and reused, but a fresh adapter and click
		// listener are attached on every call, so the dialog always reflects the current reasons.
		if (null == alertSelectReason) {
			View view = inflater.inflate(R.layout.alert_select, null);
			selectReasonLV = (ListView) view.findViewById(R.id.alertSelect_lv);
			alertSelectReason = new AlertDialog.Builder(this).setView(view).create();
			alertSelectReason.setCanceledOnTouchOutside(true);
		}
		alertSelectReason.show();
		selectReasonLV.setAdapter(new BaseAdapter() {

			private Tag tag;

			@Override
			public int getCount() {
				return reasons == null ? 0 : reasons.size();
			}

			// getItem and getItemId return placeholders; the click listener indexes reasons by
			// position directly instead.
			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				// Only a newly inflated row looks up its TextView; a recycled row already carries
				// its Tag.
				if (null == v) {
					v = inflater.inflate(R.layout.item_alert_select, null);
					tag = new Tag();
					tag.text = (TextView) v.findViewById(R.id.itemAlertSelect_Text);
					v.setTag(tag);
				} else
					tag = (Tag) v.getTag();

				Reason reason = reasons.get(position);
				tag.text.setText(reason.Name);

				return v;
			}

			class Tag {
				TextView text;
			}
		});
		selectReasonLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alertSelectReason.dismiss();
				currentReason = reasons.get(position);
				reasonB.setText(currentReason.Name);
			}
		});
	}

	// 钥匙

	private AlertDialog alertSelectKey;
	private ListView selectKeyLV;

	public void selectKey() {
		// The key list is read live from OpenFragment.instance, which must already be set.
		if (OpenFragment.instance.keys == null || OpenFragment.instance.keys.EmployeeKeysInfo == null
				|| OpenFragment.instance.keys.EmployeeKeysInfo.isEmpty()) {
			Toastt.shortToast(this, "您还没有钥匙");
			return;
		}
		if (null == alertSelectKey) {
			View view = inflater.inflate(R.layout.alert_select, null);
			selectKeyLV = (ListView) view.findViewById(R.id.alertSelect_lv);
			alertSelectKey = new AlertDialog.Builder(this).setView(view).create();
			alertSelectKey.setCanceledOnTouchOutside(true);
		}
		alertSelectKey.show();
		selectKeyLV.setAdapter(new BaseAdapter() {

			private Tag tag;

			@Override
			public int getCount() {
				// Counts are read live from the fragment each time, so a key list changed after
				// the dialog opened shows on the next layout pass.
				return OpenFragment.instance.keys.EmployeeKeysInfo == null ? 0
						: OpenFragment.instance.keys.EmployeeKeysInfo.size();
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
			public View getView(int position, View v, ViewGroup parent) {
				if (null == v) {
					v = inflater.inflate(R.layout.item_alert_select, null);
					tag = new Tag();
					tag.text = (TextView) v.findViewById(R.id.itemAlertSelect_Text);
					v.setTag(tag);
				} else
					tag = (Tag) v.getTag();

				EmplayeeKey emplayeeKey = OpenFragment.instance.keys.EmployeeKeysInfo.get(position);
				tag.text.setText(emplayeeKey.Name);

				return v;
			}

			class Tag {
				TextView text;
			}
		});
		selectKeyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alertSelectKey.dismiss();
				// Stores the chosen key object itself; getTempKey later reads its EmployeeKeyId
				// for the request path.
				currentEmplayeeKey = OpenFragment.instance.keys.EmployeeKeysInfo.get(position);
				keyB.setText(currentEmplayeeKey.Name);
			}
		});
	}

	private void getTempKey(final boolean isWeixin) {
		if (currentReason == null) {
			Toastt.shortToast(this, "请选择事由");
			return;
		}
		if (currentEmplayeeKey == null) {
			Toastt.shortToast(this, "请选择钥匙");
			return;
		}

		getTempKeyCallback = new TaskCallBack() {

			@Override
			public void onPre() {
				showPopTip(reasonB, R.layout.poptip_pro, "正在生成访客钥匙", false);
			}

			@Override
			public void onPost(Object data, String msg) {
				// Same staleness guard as the reasons request: a dismissed progress tip or a newer
				// share request discards this reply.
				if (context == null || popTip == null || !popTip.isShowing() || getTempKeyCallback != this)
					return;
				hidePopTip();
				if (data == null) {
					showPopTip(reasonB, R.layout.poptip_error, "网络错误", true);
				} else {
					SendTempKey_Result result = (SendTempKey_Result) data;
					if ("1".equals(result.Code)) {
						TempKey temp = result.Value;
						if (temp == null)
							showPopTip(reasonB, R.layout.poptip_error, "服务器正在维护", true);
						else {
							// isWeixin is the final parameter captured by this callback, so the
							// share target is fixed by the button that started this request.
							tempKey = temp;
							if (isWeixin)
								shareToWX();
							else
								shareToMsg();
						}
					} else
						showPopTip(reasonB, R.layout.poptip_error, result.Message, true);
				}
			}

			@Override
			public void onCancel() {
				hidePopTip();
			}
		};
		// Path segments, in order: AppKey, a fixed 0, the selected key's EmployeeKeyId, the
		// logged-in account's LoginID and the reason Id, concatenated without escaping.
		String httpUrl = NetConst.ServerIP + "/KeyService/http/SendTempKey/" + Staticc.companyInfo.AppKey + "/0/"
				+ currentEmplayeeKey.EmployeeKeyId + "/" + Staticc.account.LoginID + "/" + currentReason.Id;
		getTempKeyTask = new GeneralGetTask(null, null, context, null, httpUrl, "", SendTempKey_Result.class,
				getTempKeyCallback);
		getTempKeyTask.execute();
	}

	private void shareToWX() {
		// An empty or null TempKeyUrl leaves nothing to share, so the user is asked to request the
		// key again.
		if (TextUtils.isEmpty(tempKey.TempKeyUrl)) {
			Toastt.shortToast(context, "请重新获取临时钥匙链接");
		} else {
			// ValidTime is shown as minutes, e.g. a ValidTime of 30 reads as 30分钟.
			String description = "门禁：" + tempKey.DeviceGroupName + "/" + tempKey.DeviceName + "；" + "\n有效时间："
					+ tempKey.ValidTime + "分钟";
			PublicShare share = new PublicShare(this, null, "【门易达】临时钥匙", description, tempKey.LogoUrl,
					tempKey.TempKeyUrl);
			share.shareToWeixin();
		}
	}

	private void shareToMsg() {
		if (TextUtils.isEmpty(tempKey.TempKeyUrl)) {
			Toastt.shortToast(context, "请重新获取临时钥匙链接");
		} else {
			try {
				String description = "【门易达】临时钥匙：\n门禁位置：" + tempKey.DeviceGroupName + "/" + tempKey.DeviceName + ";\n有效时间："
						+ tempKey.ValidTime + "分钟;\n钥匙链接：" + tempKey.TempKeyUrl;

				// Opens a messaging app through the mms-sms MIME type with the text prefilled in
				// sms_body; the recipient is left for the user to choose.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("sms_body", description);
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);
			} catch (Exception e) {
				Toastt.shortToast(context, "短信功能异常");
			}
		}
	}

}
