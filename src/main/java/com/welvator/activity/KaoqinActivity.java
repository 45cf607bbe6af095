/*
 * Shows one month of clock records for the employee in Staticc.companyInfo, in a ListView whose
 * header holds the profile, a month switcher and five filter tabs. onCreate builds the header,
 * sets the month through getTime and calls getData, which sends that month to the server. A
 * successful reply is stored in data, and showData then fills the tab counts and calls showList.
 * showList runs selectData for currentType and hands the result to one KaoqinAdapter, which is
 * created once and reused after that. The arrows change year and month and fetch again, while tab
 * clicks only refilter the data already loaded, without a new request.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvator.adapter.KaoqinAdapter;
import com.welvator.bean.Daka;
import com.welvator.bean.WodeKaoqin;
import com.welvator.bean.Wodekaoqin_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The x.view().inject call in onCreate applies this layout and fills lv; every other view is
 * looked up by hand.
 */
@ContentView(R.layout.activity_kaoqin_new)
public class KaoqinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Besides closing the screen, backImg is the anchor view for every pop tip shown while
     * loading.
     */
    private ImageView backImg;
    @ViewInject(R.id.kaoqin_LV)
    private ListView lv;
    // 头部
    private ImageView portraitImg, leftImg, rightImg;
    private TextView companyNameT, userNameT, chuqinT, timeT;
    /**
     * currentRL, currentTT and currentT point at the selected tab's views, so setColor can gray
     * them out when another tab is picked.
     */
    private RelativeLayout quanbuRL, chidaoRL, weidakaRL, bukaRL, yichangdakaRL, currentRL;
    /**
     * Each tab has two TextViews: the ...T views get the counts written by showData, while the
     * ...TT views are only recolored by setColor.
     */
    private TextView quanbuTT, chidaoTT, weidakaTT, bukaTT, yichangdakaTT, currentTT;
    private TextView quanbuT, chidaoT, weidakaT, bukaT, yichangdakaT, currentT;

    /**
     * Holds the latest successful reply and stays null until one arrives; while it is null,
     * selectData yields an empty list.
     */
    private WodeKaoqin data;
    /**
     * A new callback is stored here on every getData call, and onPost compares itself against it
     * to drop replies to older requests.
     */
    private TaskCallBack getDataCallback;
    private GeneralGetTask getDataTask;
    /**
     * The month on screen, with month running from 1 to 12; a value of zero means unset, which
     * left and right handle by calling getTime.
     */
    private int year, month;
    /**
     * The month read from the clock by getTime, used by right as the latest month that can be
     * shown.
     */
    private int yearF, monthF;
    private KaoqinAdapter adapter;
    /**
     * Rebuilt by every selectData call; for QUANBU it is the reply's own CardTimeList rather than
     * a copy.
     */
    private List<Daka> list;
    private int currentType;
    /**
     * Tab codes stored in currentType and switched on by selectData.
     */
    private final int QUANBU = 1, CHIDAO = 2, WEIDAKA = 3, BUKA = 4, YICHANG = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        backImg = (ImageView) findViewById(R.id.kaoqin_back_Img);
        backImg.setOnClickListener(this);

        // The header is inflated without a parent and only gets its layout parameters when
        // addHeaderView attaches it.
        View headview = inflater.inflate(R.layout.head_kaoqin, null);
        portraitImg = (ImageView) headview.findViewById(R.id.kaoqin_portrait_Img);
        companyNameT = (TextView) headview.findViewById(R.id.kaoqin_companyName_T);
        userNameT = (TextView) headview.findViewById(R.id.kaoqin_userName_T);
        chuqinT = (TextView) headview.findViewById(R.id.kaoqin_chuqin_T);
        timeT = (TextView) headview.findViewById(R.id.kaoqin_date_T);
        leftImg = (ImageView) headview.findViewById(R.id.kaoqin_left_Img);
        leftImg.setOnClickListener(this);
        rightImg = (ImageView) headview.findViewById(R.id.kaoqin_right_Img);
        rightImg.setOnClickListener(this);
        quanbuRL = (RelativeLayout) headview.findViewById(R.id.kaoqin_quanbu_RL);
        quanbuRL.setOnClickListener(this);
        quanbuTT = (TextView) headview.findViewById(R.id.kaoqin_quanbu_TT);
        quanbuT = (TextView) headview.findViewById(R.id.kaoqin_quanbu_T);
        chidaoRL = (RelativeLayout) headview.findViewById(R.id.kaoqin_chidao_RL);
        chidaoRL.setOnClickListener(this);
        chidaoTT = (TextView) headview.findViewById(R.id.kaoqin_chidao_TT);
        chidaoT = (TextView) headview.findViewById(R.id.kaoqin_chidao_T);
        weidakaRL = (RelativeLayout) headview.findViewById(R.id.kaoqin_weidaka_RL);
        weidakaRL.setOnClickListener(this);
        weidakaTT = (TextView) headview.findViewById(R.id.kaoqin_weidaka_TT);
        weidakaT = (TextView) headview.findViewById(R.id.kaoqin_weidaka_T);
        bukaRL = (RelativeLayout) headview.findViewById(R.id.kaoqin_buka_RL);
        bukaRL.setOnClickListener(this);
        bukaTT = (TextView) headview.findViewById(R.id.kaoqin_buka_TT);
        bukaT = (TextView) headview.findViewById(R.id.kaoqin_buka_T);
        yichangdakaRL = (RelativeLayout) headview.findViewById(R.id.kaoqin_yichangdaka_RL);
        yichangdakaRL.setOnClickListener(this);
        yichangdakaTT = (TextView) headview.findViewById(R.id.kaoqin_yichangdaka_TT);
        yichangdakaT = (TextView) headview.findViewById(R.id.kaoqin_yichangdaka_T);
        // The header is added before any adapter is set, as older ListView versions require; the
        // null adapter leaves the list empty until showList creates a KaoqinAdapter.
        lv.addHeaderView(headview);
        lv.setAdapter(null);

        getTime();
        // Months below 10 get a leading zero, so month 3 is shown as 03 after the year.
        timeT.setText(year + "年" + (month < 10 ? "0" : "") + month + "月");
        // 默认切换到全部
        currentType = QUANBU;
        currentRL = quanbuRL;
        currentTT = quanbuTT;
        currentT = quanbuT;

        getData();

        ImageOptions options = new ImageOptions.Builder().setCircular(true).build();
        // Staticc.account is read with no null check here, so it must be set before this screen
        // opens.
        x.image().bind(portraitImg, Staticc.account.Image, options);
        if (Staticc.companyInfo != null) {
            companyNameT.setText(Staticc.companyInfo.CompanyName);
        }
        userNameT.setText(Staticc.account.NikeyName);
    }

    /**
     * Each filter tests string status codes on a Daka, so one record can fall under several tabs.
     * For example, a record with no OffdutyTime and RepairCardOndutyStatus "4" appears under both
     * WEIDAKA and BUKA. An unknown type leaves the list empty.
     */
    private void selectData(int type) {
        currentType = type;
        list = new ArrayList<Daka>();
        if (data != null && data.CardTimeList != null && !data.CardTimeList.isEmpty()) {
            switch (currentType) {
            case QUANBU:
                list = data.CardTimeList;
                break;
            case CHIDAO:
                for (Daka temp : data.CardTimeList) {
                    // 上班迟到 - 上班卡状态
                    if ((!TextUtils.isEmpty(temp.OndutyTime) && ("2".equals(temp.RepairCardOndutyStatus) || "3".equals(temp.RepairCardOndutyStatus)))) {
                        list.add(temp);
                    }
                }
                break;
            case WEIDAKA:
                for (Daka temp : data.CardTimeList) {
                    // 上班或下班未打卡
                    if (TextUtils.isEmpty(temp.OndutyTime) || TextUtils.isEmpty(temp.OffdutyTime)) {
                        list.add(temp);
                    }
                }
                break;
            case BUKA:
                for (Daka temp : data.CardTimeList) {
                    // 上班补卡状态 - 下班补卡状态
                    if ("4".equals(temp.RepairCardOndutyStatus) || "4".equals(temp.RepairCardOffdutyStatus)) {
                        list.add(temp);
                    }
                }
                break;
            case YICHANG:
                for (Daka temp : data.CardTimeList) {
                    // 上班异常卡状态 - 下班异常卡状态
                    if ("2".equals(temp.ExceptionCardOndutyStatus) || "3".equals(temp.ExceptionCardOndutyStatus) ||
                            "2".equals(temp.ExceptionCardOffdutyStatus) || "3".equals(temp.ExceptionCardOffdutyStatus)) {
                        list.add(temp);
                    }
                }
                break;
            default:
            }
        }
    }

    /**
     * Grays out the previously selected tab, then makes the given views the current ones and
     * colors them blue. The null checks let this run before any tab has been stored.
     */
    private void setColor(RelativeLayout rl, TextView tt, TextView t) {
        if (currentRL != null) {
            currentRL.setBackgroundResource(R.drawable.bg_radio_gray);
        }
        if (currentTT != null) {
            currentTT.setTextColor(context.getResources().getColor(R.color.kaoqin_radio_gray_text));
        }
        if (currentT != null) {
            currentT.setTextColor(context.getResources().getColor(R.color.kaoqin_radio_gray_text));
        }

        currentRL = rl;
        currentTT = tt;
        currentT = t;

        if (currentRL != null) {
            currentRL.setBackgroundResource(R.drawable.bg_radio_blue);
        }
        if (currentTT != null) {
            currentTT.setTextColor(context.getResources().getColor(R.color.kaoqin_radio_blue));
        }
        if (currentT != null) {
            currentT.setTextColor(context.getResources().getColor(R.color.kaoqin_radio_blue));
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab click sets the highlight, then currentType, then calls showList, which
        // refilters data locally.
        switch (v.getId()) {
        case R.id.kaoqin_back_Img:
            back(null);
            break;
        case R.id.kaoqin_quanbu_RL:
            setColor(quanbuRL, quanbuTT, quanbuT);
            currentType = QUANBU;
            showList();
            break;
        case R.id.kaoqin_chidao_RL:
            setColor(chidaoRL, chidaoTT, chidaoT);
            currentType = CHIDAO;
            showList();
            break;
        case R.id.kaoqin_weidaka_RL:
            setColor(weidakaRL, weidakaTT, weidakaT);
            currentType = WEIDAKA;
            showList();
            break;
        case R.id.kaoqin_buka_RL:
            setColor(bukaRL, bukaTT, bukaT);
            currentType = BUKA;
            showList();
            break;
        case R.id.kaoqin_yichangdaka_RL:
            setColor(yichangdakaRL, yichangdakaTT, yichangdakaT);
            currentType = YICHANG;
            showList();
            break;
        case R.id.kaoqin_left_Img:
            left(null);
            break;
        case R.id.kaoqin_right_Img:
            right(null);
            break;
        default:
        }
    }

    private void back(View v) {
        finish();
    }

    private void left(View v) {
        if (year == 0 || month == 0) {
            getTime();
        }
        // Steps back one month with no lower limit: from month 1 the month wraps to 12 and year
        // drops by one.
        month--;
        if (month < 1) {
            month = 12;
            year--;
        }
        timeT.setText(year + "年" + (month < 10 ? "0" : "") + month + "月");
        getData();
    }

    private void right(View v) {
        if (year == 0 || month == 0) {
            getTime();
        }

        // Forward steps stop at the month getTime read, so months after the current one are never
        // requested.
        if (year == yearF && month == monthF) {
            return;
        }

        // From month 12 the month wraps to 1 and year rises by one.
        month++;
        if (month > 12) {
            month = 1;
            year++;
        }
        timeT.setText(year + "年" + (month < 10 ? "0" : "") + month + "月");
        // 获取数据
        getData();
    }

    /**
     * Reads the clock and sets both the shown month and the upper limit to the current year and
     * month.
     */
    private void getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmEEEE");
        String current = sdf.format(new Date());

        // The pattern starts with yyyyMM, so the first four characters are the year and the next
        // two the month; "06" parses to 6.
        String temp = current.substring(0, 4);
        year = Integer.parseInt(temp);
        yearF = Integer.parseInt(temp);
        temp = current.substring(4, 6);
        month = Integer.parseInt(temp);
        monthF = Integer.parseInt(temp);
    }

    private void getData() {
        // The callback is created fresh each time so that onPost can tell whether it belongs to
        // the newest request.
        getDataCallback = new TaskCallBack() {

            @Override
            public void onPre() {
                showPopTip(backImg, R.layout.poptip_pro, "正在获取", false);
            }

            @Override
            public void onPost(Object result, String msg) {
                if (context == null) {
                    return;
                }
                // A reply is used only while the progress tip from onPre is still showing and this
                // callback is still the newest. A reply for a month the user already stepped away
                // from is therefore ignored.
                if (popTip != null && popTip.isShowing() && getDataCallback == this) {

                    hidePopTip();
                    if (result == null) {
                        showPopTip(backImg, R.layout.poptip_error, "网络错误", true);
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        // Code "1" means success; any other code shows the server's Message.
                        Wodekaoqin_Result temp = (Wodekaoqin_Result) result;
                        if ("1".equals(temp.Code)) {
                            // 请求成功
                            if (temp.Value == null) {
                                Toastt.shortToast(context, "网络错误");
                            } else {
                                // data is replaced only on success, so after any failure it keeps
                                // the previous reply.
                                data = temp.Value;
                                // 刷新界面
                                showData();
                            }
                        } else {
                            // 请求错误
                            Toastt.shortToast(context, temp.Message);
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }
        };

        // 创建参数包
        Bundle bundle = new Bundle();
        bundle.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        bundle.putString("OrganizationId", Staticc.companyInfo.OrganizationId);
        // The month is sent without zero padding, as year, hyphen, month, for example 3 rather
        // than 03.
        bundle.putString("Dtm", year + "-" +  month);
        
       // The request runs asynchronously; its result comes back through getDataCallback.
       getDataTask=new GeneralGetTask(null, null, context, bundle, NetConst.ServerIP,
                "/UserService/http/AppGetMyAttendance", Wodekaoqin_Result.class, getDataCallback);
       getDataTask.execute();
    }

    private void showData() {
        // WorkCount is shown as it is, while the other counts get the 次 suffix.
        chuqinT.setText(data.WorkCount);
        quanbuT.setText(data.AllCard + "次");
        chidaoT.setText(data.LateCount + "次");
        weidakaT.setText(data.NotCard + "次");
        bukaT.setText(data.RepairCard + "次");
        yichangdakaT.setText(data.ExceptionCard + "次");

        showList();
    }

    private void showList() {
        selectData(currentType);
        // The adapter is built once with the first list; later calls swap the list and year in and
        // notify the ListView.
        if (adapter == null) {
            adapter = new KaoqinAdapter(context, list, year + "");
            lv.setAdapter(adapter);
        } else {
            adapter.setList(list, year + "");
            adapter.notifyDataSetChanged();
        }
    }
}
