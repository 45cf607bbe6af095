/*
 * Shows the employee's attendance summary: a profile header, yesterday's work hours and a
 * percentage fetched from the server, four proportional bars, and a ViewPager of twelve
 * CalendarFragment pages, one per month, with the current month last. onCreate stores the activity
 * in the static instance field and builds the pages in init. It requests yesterday's figures only
 * when Staticc.companyInfo is set, then records the bar maximum width. Selecting a page updates
 * currentIndex and calls that fragment's showPercent; the activity's public showPercent resizes
 * the bars from the counts passed to it.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvator.bean.YesterdayData;
import com.welvator.bean.YesterdayData_Result;
import com.welvator.fragment.CalendarFragment;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_kaoqin_new2)
public class KaoqinActivityNew extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so anyone reading it must expect null once the
     * screen is gone.
     */
    public static KaoqinActivityNew instance;

    @ViewInject(R.id.kaoqin2_back_Img)
    private ImageView backImg;

    // 头像
    @ViewInject(R.id.kaoqin2_portrait_Img)
    private ImageView portraitImg;
    // 考勤组
    @ViewInject(R.id.kaoqin2_group_T)
    private TextView groupT;
    // 用户名
    @ViewInject(R.id.kaoqin2_username_T)
    private TextView userNameT;
    // 工作时长
    @ViewInject(R.id.kaoqin2_hours_T)
    private TextView hoursT;
    // 战胜了百分比
    @ViewInject(R.id.kaoqin2_percent_T)
    private TextView percentT;
    // 正常线条
    @ViewInject(R.id.kaoqin2_normal_LL)
    private LinearLayout normalLL;
    @ViewInject(R.id.kaoqin2_normal_V)
    private View normalV;
    @ViewInject(R.id.kaoqin2_normal_T)
    private TextView normalT;
    // 迟到线条
    @ViewInject(R.id.kaoqin2_late_V)
    private View lateV;
    @ViewInject(R.id.kaoqin2_late_T)
    private TextView lateT;
    // 空卡线条
    @ViewInject(R.id.kaoqin2_empty_V)
    private View emptyV;
    @ViewInject(R.id.kaoqin2_empty_T)
    private TextView emptyT;
    // 异常线条
    @ViewInject(R.id.kaoqin2_exception_V)
    private View exceptionV;
    @ViewInject(R.id.kaoqin2_exception_T)
    private TextView exceptionT;
    
    @ViewInject(R.id.kaoqin2_VP)
    private ViewPager vp;

    @ViewInject(R.id.kaoqin2_vpContainer_LL)
    private LinearLayout vpContainerLL;
    
    /**
     * Index 0 holds the month eleven months back and index 11 the current month.
     */
    private CalendarFragment[] frags = new CalendarFragment[12];

    private GeneralGetTask task;
    private TaskCallBack callback;

    // 线条最大长度
    private int width;
    /**
     * Starts at 11 and is then updated by the page listener.
     */
    public int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        x.view().inject(this);

        init();

        // Without companyInfo no request is sent, and the hours and percentage texts keep their
        // layout values.
        if (Staticc.companyInfo != null)
            getYesterdayData();
        
        // The bar maximum is the width declared in normalLL's layout parameters, read once;
        // showPercent scales every bar against it.
        width = ((LinearLayout.LayoutParams) normalLL.getLayoutParams()).width;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void init() {
        // 头像
        if (Staticc.account != null && !TextUtils.isEmpty(Staticc.account.Image)) {
            // Images that fail to load fall back to the default portrait drawable.
            ImageOptions options = new ImageOptions.Builder().setCircular(true).setFailureDrawableId(R.drawable.touxiang_icon).build();
            // Keeps the text from the last "http" onward and writes it back into the shared
            // account. A value without "http" is kept whole.
            Staticc.account.Image = Staticc.account.Image.substring(Math.max(0, Staticc.account.Image.lastIndexOf("http")));
            x.image().bind(portraitImg, Staticc.account.Image, options);
        }
        if(Staticc.account != null) {
            userNameT.setText(Staticc.account.NikeyName);
        }
        
        if(Staticc.companyInfo != null) {
            groupT.setText("考勤组：" + Staticc.companyInfo.CompanyName);
        }

        // 获取当前年月日
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmEEEE");
        String current = sdf.format(new Date());
        // The first eight characters of the pattern are yyyyMMdd, giving the year, month and day.
        String currentYearS = current.substring(0, 4);
        int currentYear = Integer.parseInt(currentYearS);
        int currentMonth = Integer.parseInt(current.substring(4, 6));
        int currentDay = Integer.parseInt(current.substring(6, 8));

        // 获取最近12个月的年和月
        for (int i = 0; i < 12; i++) {
            Bundle bundle = new Bundle();

            // With current month 3, steps 0 to 2 give months 3, 2 and 1 of this year. Step 3 gives
            // 0, so it switches to last year with month 3 + 12 - 3 = 12, and step 11 gives month 4
            // of last year.
            int temp = currentMonth - i;
            if (temp > 0) {
                bundle.putString("year", currentYearS);
                bundle.putString("month", String.valueOf(temp));
            } else {
                bundle.putString("year", String.valueOf(currentYear - 1));
                bundle.putString("month", String.valueOf(currentMonth + 12 - i));
            }
            // Every page gets today's day, whichever month it shows.
            bundle.putString("day", String.valueOf(currentDay));

            // Only the page for the current month gets the flag set.
            bundle.putBoolean("currentMonth", i == 0);

            // 页面下标，当前月在最后一页
            bundle.putInt("index", 11 - i);

            CalendarFragment tempFrag = new CalendarFragment();
            tempFrag.setArguments(bundle);
            // The loop runs backward in time, so it fills the array from its last slot toward its
            // first.
            frags[11 - i] = tempFrag;
        }

        // 设置适配器
        vp.setOffscreenPageLimit(3);
        vp.setPageMargin(0);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return frags.length;
            }

            @Override
            public Fragment getItem(int index) {
                return frags[index];
            }
        });
        // setCurrentItem runs before the listener is registered, so onPageSelected does not fire
        // for this page and currentIndex has to be set here by hand.
        vp.setCurrentItem(11);
        currentIndex = 11;
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                // Lets the newly shown month's fragment refresh its own figures.
                frags[index].showPercent();
            }

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixel) {
                if (vpContainerLL != null) {
                    // Redraws the container on each scroll frame while pages move.
                    vpContainerLL.invalidate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // 返回按钮
    @Event(R.id.kaoqin2_back_Img)
    private void back(View v) {	
        finish();
    }

    /**
     * 获取昨天的工作时长和百分比
     */
    private void getYesterdayData() {
        // Only the newest callback is stored, so replies from earlier requests fail the check in
        // onPost.
        callback = new TaskCallBack() {

            @Override
            public void onPre() {
            }

            @Override
            public void onPost(Object result, String msg) {
                if (context == null) {
                    return;
                }
                // 只处理最新一次请求的结果
                if (callback == this) {
                    // A null result is treated as a network error and shown as a pop tip.
                    if (result == null) {
                        showPopTip(backImg, R.layout.poptip_error, "网络错误", true);
                    } else {
                        YesterdayData_Result temp = (YesterdayData_Result) result;
                        if ("1".equals(temp.Code)) {
                            // 请求成功
                            YesterdayData data = temp.Value;
                            // A success code with no Value shows the maintenance tip and leaves
                            // the texts unchanged.
                            if (data == null) {
                                showPopTip(backImg, R.layout.poptip_error, "服务器正在维护", true);
                                return;
                            }
                            // 工作时长
                            hoursT.setText(data.AttendanceTime);
                            percentT.setText("打败了公司" + data.Percent + "%的小伙伴，继续加油哦");
                        } else {
                            // 请求错误
                            showPopTip(backImg, R.layout.poptip_error, temp.Message, true);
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
        task = new GeneralGetTask(null, null, context, bundle, NetConst.ServerIP, "/UserService/http/AppGetYesterDayData", YesterdayData_Result.class,
                callback);
        task.execute();
    }

    /**
     * Sets each bar's width to its share of width and its label to the raw count. The first three
     * bars are scaled by workDay and the exception bar by numActual; a zero divisor gives a
     * zero-width bar instead of a division error.
     */
    public void showPercent(int workDay, int normal, int late, int empty, int numActual, int numException) {
        // 正常
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) normalV.getLayoutParams();
        if (workDay == 0) {
            lp.width = 0;
        } else {
            // Multiplying before dividing keeps integer precision: with width 300, normal 15 and
            // workDay 20, the bar is 300 * 15 / 20 = 225.
            lp.width = width * normal / workDay;
        }
        normalV.setLayoutParams(lp);
        normalT.setText(normal + "天");

        // 迟到
        lp = (LinearLayout.LayoutParams) lateV.getLayoutParams();
        if (workDay == 0) {
            lp.width = 0;
        } else {
            lp.width = width * late / workDay;
        }
        lateV.setLayoutParams(lp);
        lateT.setText(late + "天");

        // 空卡
        lp = (LinearLayout.LayoutParams) emptyV.getLayoutParams();
        if (workDay == 0) {
            lp.width = 0;
        } else {
            lp.width = width * empty / workDay;
        }
        emptyV.setLayoutParams(lp);
        emptyT.setText(empty + "天");

        // 异常
        lp = (LinearLayout.LayoutParams) exceptionV.getLayoutParams();
        // Unlike the other bars, this one is a share of numActual and its label counts 次 rather
        // than 天.
        if (numActual == 0) {
            lp.width = 0;
        } else {
            lp.width = width * numException / numActual;
        }
        exceptionV.setLayoutParams(lp);
        exceptionT.setText(numException + "次");
    }
}
