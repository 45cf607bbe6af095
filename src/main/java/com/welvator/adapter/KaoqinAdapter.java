/*
 * Binds one attendance record per row, each with an on-duty half and an off-duty half. Each half
 * shows its clock time and, depending on string status codes, a repair button and an exception
 * button. Tapping an active button calls shenqing, which posts a request to the server. When the
 * server answers with Code "1", shenqing marks that half's status as pending in the in-memory Daka
 * and redraws the list, so the row's own state drives what is shown. A progress dialog inherited
 * from MyBaseAdapter covers the request while it runs.
 */
package com.welvator.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvator.bean.Daka;
import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.util.List;

import org.xutils.view.annotation.Event;

public class KaoqinAdapter extends MyBaseAdapter {

	private LayoutInflater inflater;
	private List<Daka> list;
	private Context context;

	
	/**
	 * One holder field is shared by every getView call and is reassigned each time, so it only
	 * ever points at the row currently being bound.
	 */
	private Tag tag;

	/**
	 * Supplies the year part of the Day request parameter, which is built as year + "年" +
	 * CardTime.
	 */
	private String year;

	private class Tag {
		TextView dateT, amT, pmT;
		Button amBukaB, amYichangB;
		Button pmBukaB, pmYichangB;
	}

	public KaoqinAdapter(Context context, List<Daka> list, String year) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.year=year;
	}

	/**
	 * Only swaps the references; the caller has to call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void setList(List<Daka> list,String year) {
		this.list = list;
		this.year=year;
	}

	/**
	 * A null list gives an empty list view rather than an exception.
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
	public View getView(final int position, View view, ViewGroup parent) {
		// Looks up the row's child views once per inflated view and caches them in its tag, so
		// recycled views skip the findViewById calls.
		if (view == null) {
			view = inflater.inflate(R.layout.item_kaoqin, null);
			tag = new Tag();

			tag.dateT = (TextView) view.findViewById(R.id.itemKaoqin_date_T);
			tag.amT = (TextView) view.findViewById(R.id.itemKaoqin_am_T);
			tag.pmT = (TextView) view.findViewById(R.id.itemKaoqin_pm_T);

			tag.amBukaB = (Button) view.findViewById(R.id.itemKaoqin_amBuka_B);
			tag.amYichangB = (Button) view.findViewById(R.id.itemKaoqin_amYichang_B);
			tag.pmBukaB = (Button) view.findViewById(R.id.itemKaoqin_pmBuka_B);
			tag.pmYichangB = (Button) view.findViewById(R.id.itemKaoqin_pmYichang_B);

			view.setTag(tag);
		} else {
			tag = (Tag) view.getTag();
		}

		Daka daka = list.get(position);
		tag.dateT.setText(daka.CardTime);
		
		/************************************************* 上班 *****************************************************/
		tag.amT.setText(daka.OndutyTime);
		// The colours, visibility and listeners are reset before branching because views are
		// recycled. Without this, a row could keep the previous row's colours, or a button whose
		// listener submits the old position.
		tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_normal));
		tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_normal));

		tag.amBukaB.setVisibility(View.GONE);
		tag.amBukaB.setOnClickListener(null);
		tag.amYichangB.setVisibility(View.GONE);
		tag.amYichangB.setOnClickListener(null);
		// Repair status codes work as follows: "1" hides the button, "2" shows an active button,
		// "3" shows the pending text with no listener, and "4" shows the done text. A null status
		// counts as not "1", so it shows the button.
		if (!"1".equals(daka.RepairCardOndutyStatus)) {
			tag.amBukaB.setVisibility(View.VISIBLE);
			// An empty or null on-duty time is shown as not clocked in. Otherwise the real time
			// stays, coloured as late for statuses "2" and "3" and as repaired for "4".
			if (TextUtils.isEmpty(daka.OndutyTime)) {// 未打卡
				tag.amT.setText("未打卡");
				tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_weidaka));
				tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_weidaka));

				if ("2".equals(daka.RepairCardOndutyStatus)) {// 补卡
					tag.amBukaB.setText("补卡");
					tag.amBukaB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Type "1" is a repair request and AttTypeId "1" is the on-duty half.
							shenqing(position, "1", "1");
						}
					});
				} else if ("3".equals(daka.RepairCardOndutyStatus)) {// 补卡中
					tag.amBukaB.setText("补卡中");
				} else if ("4".equals(daka.RepairCardOndutyStatus)) {// 已补卡
					tag.amBukaB.setText("已补卡");
				}
			} else {// 迟到
				if ("2".equals(daka.RepairCardOndutyStatus)) {// 补卡
					tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_chidao));
					tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_chidao));

					tag.amBukaB.setText("补卡");
					tag.amBukaB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shenqing(position, "1", "1");
						}
					});
				} else if ("3".equals(daka.RepairCardOndutyStatus)) {// 补卡中
					tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_chidao));
					tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_chidao));

					tag.amBukaB.setText("补卡中");
				} else if ("4".equals(daka.RepairCardOndutyStatus)) {// 已补卡
					tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_buka));
					tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_buka));

					tag.amBukaB.setText("已补卡");
				}
			}
		}
		// This runs after the repair block, so its colours win when both blocks apply. For
		// example, repair "4" with exception "3" ends with the exception colours, while exception
		// "4" leaves the repair colours untouched.
		if (!"1".equals(daka.ExceptionCardOndutyStatus)) {
			tag.amYichangB.setVisibility(View.VISIBLE);

			if ("2".equals(daka.ExceptionCardOndutyStatus)) {// 申请
				tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_yichang));
				tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_yichang));

				tag.amYichangB.setText("申请");
				tag.amYichangB.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type "2" is an exception request, here for the on-duty half.
						shenqing(position, "2", "1");
					}
				});
			} else if ("3".equals(daka.ExceptionCardOndutyStatus)) {// 申请中
				tag.amT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_yichang));
				tag.amT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_yichang));

				tag.amYichangB.setText("申请中");
			} else if ("4".equals(daka.ExceptionCardOndutyStatus)) {// 已通过
				tag.amYichangB.setText("已通过");
			}
		}

		/************************************************* 下班 *****************************************************/
		tag.pmT.setText(daka.OffdutyTime);
		// The off-duty half repeats the same rules against the Offduty fields, passing AttTypeId
		// "2" to shenqing.
		tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_normal));
		tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_normal));

		tag.pmBukaB.setVisibility(View.GONE);
		tag.pmBukaB.setOnClickListener(null);
		tag.pmYichangB.setVisibility(View.GONE);
		tag.pmYichangB.setOnClickListener(null);
		if (!"1".equals(daka.RepairCardOffdutyStatus)) {
			tag.pmBukaB.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(daka.OffdutyTime)) {// 未打卡
				tag.pmT.setText("未打卡");
				tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_weidaka));
				tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_weidaka));

				if ("2".equals(daka.RepairCardOffdutyStatus)) {// 补卡
					tag.pmBukaB.setText("补卡");
					tag.pmBukaB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shenqing(position, "1", "2");
						}
					});
				} else if ("3".equals(daka.RepairCardOffdutyStatus)) {// 补卡中
					tag.pmBukaB.setText("补卡中");
				} else if ("4".equals(daka.RepairCardOffdutyStatus)) {// 已补卡
					tag.pmBukaB.setText("已补卡");
				}
			} else {// 迟到
				if ("2".equals(daka.RepairCardOffdutyStatus)) {// 补卡
					tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_chidao));
					tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_chidao));

					tag.pmBukaB.setText("补卡");
					tag.pmBukaB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shenqing(position, "1", "2");
						}
					});
				} else if ("3".equals(daka.RepairCardOffdutyStatus)) {// 补卡中
					tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_chidao));
					tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_chidao));

					tag.pmBukaB.setText("补卡中");
				} else if ("4".equals(daka.RepairCardOffdutyStatus)) {// 已补卡
					tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_buka));
					tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_buka));

					tag.pmBukaB.setText("已补卡");
				}
			}
		}
		if (!"1".equals(daka.ExceptionCardOffdutyStatus)) {
			tag.pmYichangB.setVisibility(View.VISIBLE);

			if ("2".equals(daka.ExceptionCardOffdutyStatus)) {// 申请
				tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_yichang));
				tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_yichang));

				tag.pmYichangB.setText("申请");
				tag.pmYichangB.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shenqing(position, "2", "2");
					}
				});
			} else if ("3".equals(daka.ExceptionCardOffdutyStatus)) {// 申请中
				tag.pmT.setTextColor(context.getResources().getColor(R.color.kaoqin_text_yichang));
				tag.pmT.setBackgroundColor(context.getResources().getColor(R.color.kaoqin_bg_yichang));

				tag.pmYichangB.setText("申请中");
			} else if ("4".equals(daka.ExceptionCardOffdutyStatus)) {// 已通过
				tag.pmYichangB.setText("已通过");
			}
		}

		return view;
	}

	/**
	 * Builds a callback and a GET task for one row and half, then starts the task. TypeId "1"
	 * means repair and "2" means exception, and AttTypeId "1" means on-duty while anything else
	 * means off-duty.
	 */
	@Event(R.id.itemKaoqin_amYichang_B)
	private void shenqing(final int position, String TypeId, String AttTypeId) {// AttTypeId
																				// 1上午2下午

		shenqingCallback = new TaskCallBack() {
			@Override
			public void onPre() {
				showProDlg(context, "正在处理");
			}

			@Override
			public void onCancel() {
				hideProDlg();
			}

			@Override
			public void onPost(Object obj, String msg) {
				// Ignores a result when context is gone, or when a newer shenqing call has
				// replaced the callback, so only the latest request updates the list.
				if (context == null || shenqingCallback != this) {
					return;
				}

				hideProDlg();
				if (obj == null) {
					Toastt.shortToast(context, "网络错误");
				} else {
					Normal_Result result = (Normal_Result) obj;
					if ("1".equals(result.Code)) {
						Toastt.shortToast(context, "已提交申请");
						// On success, the half's status becomes "3" and the list redraws. After
						// the reset in getView, status "3" leaves that button with pending text
						// and no listener, so the same half cannot be submitted again from the
						// row.
						Daka daka = list.get(position);
						if ("1".equals(TypeId)) {// 补卡
							if ("1".equals(AttTypeId)) {// 上午
								daka.RepairCardOndutyStatus = "3";
							} else {
								daka.RepairCardOffdutyStatus = "3";
							}
						} else {// 异常处理
							if ("1".equals(AttTypeId)) {
								daka.ExceptionCardOndutyStatus = "3";
							} else {
								daka.ExceptionCardOffdutyStatus = "3";
							}
						}
						notifyDataSetChanged();
					} else {
						Toastt.shortToast(context, result.Message);
					}
				}
			}
		};

		// The row is read again here to build the parameters from its current values.
		Daka daka = list.get(position);

		Bundle bundle = new Bundle();
		bundle.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
		bundle.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
		bundle.putString("TypeId", TypeId);
		bundle.putString("AttTypeId", AttTypeId);
		bundle.putString("AppKey", Staticc.companyInfo.AppKey);
		bundle.putString("Day", year+"年"+daka.CardTime);
		// Tim and LastClientId come from the on-duty fields when AttTypeId is "1", and from the
		// off-duty fields otherwise.
		bundle.putString("Tim", "1".equals(AttTypeId) ? daka.OndutyTime : daka.OffdutyTime);

		bundle.putString("LastClientId", "1".equals(AttTypeId) ? daka.ExceptionOndutyLastClientId : daka.ExceptionOffdutyLastClientId);

		// The result is parsed into Normal_Result and delivered to shenqingCallback.
		shenqingTask = new GeneralGetTask(null, null, context, bundle, NetConst.ServerIP, "/UserService/http/PostWrong", Normal_Result.class, shenqingCallback);
		shenqingTask.execute();
	}

	/**
	 * Holds the latest request's callback so that onPost can recognise results from older
	 * requests.
	 */
	private TaskCallBack shenqingCallback;
	private GeneralGetTask shenqingTask;

}
