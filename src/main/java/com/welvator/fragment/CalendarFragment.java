/*
 * Shows one month as a 42-cell grid of attendance days and opens a dialog to inspect one day's
 * on-duty and off-duty punches and to file repair or exception requests. onCreateView binds the
 * cells, init() lays out the month from the fragment arguments, and getData() fetches the month's
 * records; its callback runs showData(), which puts a dot and a click listener on each reported
 * day, and showPercent(), which hands summary counts to KaoqinActivityNew.instance. A cell click
 * stores the day in currentDaka and calls showAlert(), which builds the dialog once and redraws it
 * through resetData(), resetAMdata() and resetPMdata(). The request buttons call shenqing(), which
 * on success marks the day's status locally as pending and redraws the dialog.
 */
package com.welvator.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvator.activity.KaoqinActivityNew;
import com.welvator.bean.Daka;
import com.welvator.bean.Normal_Result;
import com.welvator.bean.WodeKaoqin;
import com.welvator.bean.Wodekaoqin_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.powergo.R;
import com.bratetix.u.Logg;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.Event;

/**
 * The arrays are filled in onCreateView before init() uses them, and KaoqinActivityNew.instance
 * must be non-null while requests run and the dialog is built, because it serves as both context
 * and result target.
 */
public class CalendarFragment extends Fragment{

    /**
     * Header text, set in init() as year + "年" + month + "月" from the arguments.
     */
    private TextView yearmonthT;//年月
    private boolean thisMonth;//是否是当前月份
    /**
     * Strings as passed in the arguments; year and month are joined into "yyyy-MM-01" strings for
     * parsing and into the request's "Dtm" value, and day is parsed as an int to find today's
     * cell.
     */
    private String year,month,day;//本月的年月日
    /**
     * The grid has 6 rows of 7 columns, so cell i is in column i % 7, with column 0 as Sunday
     * because dayForWeek() maps Sunday to 0. Index n of every array below is the same cell, bound
     * to the ids ending in n.
     */
    private View[] bodys = new View[42];
    /**
     * Per-cell highlight image, shown only on today's cell when currentMonth is true.
     */
    private ImageView[] bgs = new ImageView[42];
    private TextView[] days = new TextView[42];
    /**
     * Per-cell dots: showData() shows the red one for days with a problem and the blue one for
     * fully normal days; both stay hidden for days the server did not report.
     */
    private ImageView[] reds = new ImageView[42];
    private ImageView[] blues = new ImageView[42];
    /**
     * When true, init() highlights the cell whose day number equals day.
     */
    private boolean currentMonth;

    /**
     * ARGB values with full alpha, used only for the dialog's gradient bar: yellow for a missing
     * punch, blue for a normal half-day, red for one with an open repair or exception state.
     */
    private int YELLOW = 0xffe6b122;
    private int BLUE = 0xff229ee6;
    private int RED = 0xfffa6055;

    /**
     * from is the grid index of day 1 (0 to 6) and count is the number of days in the month, so
     * day d sits in cell from + d - 1. A 30-day month starting on Wednesday gives from 3 and fills
     * cells 3 to 32.
     */
    private int from,count;
    /**
     * Last successful response; showPercent() reads its counts, so it stays null until the first
     * response with Code "1" and a non-null Value.
     */
    public WodeKaoqin data;
    /**
     * The response's CardTimeList itself, reversed in place by showData(); after reversal element
     * i is drawn on day i + 1.
     */
    private List<Daka> list;

    /**
     * Compared with KaoqinActivityNew.instance.currentIndex so that only the fragment the activity
     * currently shows pushes its counts.
     */
    private int index;// 第几个碎片

    private GeneralGetTask getDataTask;
    /**
     * Holds the most recent callback; onPost compares itself against it, so a response from an
     * older getData() call is dropped.
     */
    private TaskCallBack getDataCallback;

    /**
     * Day whose dialog is open; cell clicks set it, and resetData(), resetAMdata(), resetPMdata()
     * and shenqing() read it, so it must be set before showAlert() runs.
     */
    private Daka currentDaka;

    /**
     * Created on the first showAlert() and reused afterwards; the view fields on the next lines
     * are bound only then, so resetData() cannot run before the first showAlert().
     */
    private AlertDialog alert;
    private LayoutInflater inflater;
    private TextView dateT,amTimeT,amBukaT,amExceptionT,pmTimeT,pmBukaT,pmExceptionT,tipT;
    private View lineV;//考勤状态的bar
    /**
     * Written by resetAMdata() and resetPMdata() and read by resetData() as the top and bottom
     * colours of the bar; every branch of both methods sets its value, so the bar never uses a
     * colour left from another day.
     */
    private int amTimeBgColor,pmTimeBgColor;

    private GeneralGetTask shenqingTask;
    /**
     * Same latest-callback check as getDataCallback, applied to request submissions.
     */
    private TaskCallBack shenqingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that showAlert() can inflate the dialog layout later, outside this method.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        yearmonthT = (TextView) view.findViewById(R.id.calendar_yearmonth_T);

        // Each cell is bound by its own id, so the layout must define all 42 ids of every kind; a
        // missing id leaves a null entry that init() would dereference.
        bodys[0] = view.findViewById(R.id.calendar_body0_RL);
        bodys[1] = view.findViewById(R.id.calendar_body1_RL);
        bodys[2] = view.findViewById(R.id.calendar_body2_RL);
        bodys[3] = view.findViewById(R.id.calendar_body3_RL);
        bodys[4] = view.findViewById(R.id.calendar_body4_RL);
        bodys[5] = view.findViewById(R.id.calendar_body5_RL);
        bodys[6] = view.findViewById(R.id.calendar_body6_RL);
        bodys[7] = view.findViewById(R.id.calendar_body7_RL);
        bodys[8] = view.findViewById(R.id.calendar_body8_RL);
        bodys[9] = view.findViewById(R.id.calendar_body9_RL);
        bodys[10] = view.findViewById(R.id.calendar_body10_RL);
        bodys[11] = view.findViewById(R.id.calendar_body11_RL);
        bodys[12] = view.findViewById(R.id.calendar_body12_RL);
        bodys[13] = view.findViewById(R.id.calendar_body13_RL);
        bodys[14] = view.findViewById(R.id.calendar_body14_RL);
        bodys[15] = view.findViewById(R.id.calendar_body15_RL);
        bodys[16] = view.findViewById(R.id.calendar_body16_RL);
        bodys[17] = view.findViewById(R.id.calendar_body17_RL);
        bodys[18] = view.findViewById(R.id.calendar_body18_RL);
        bodys[19] = view.findViewById(R.id.calendar_body19_RL);
        bodys[20] = view.findViewById(R.id.calendar_body20_RL);
        bodys[21] = view.findViewById(R.id.calendar_body21_RL);
        bodys[22] = view.findViewById(R.id.calendar_body22_RL);
        bodys[23] = view.findViewById(R.id.calendar_body23_RL);
        bodys[24] = view.findViewById(R.id.calendar_body24_RL);
        bodys[25] = view.findViewById(R.id.calendar_body25_RL);
        bodys[26] = view.findViewById(R.id.calendar_body26_RL);
        bodys[27] = view.findViewById(R.id.calendar_body27_RL);
        bodys[28] = view.findViewById(R.id.calendar_body28_RL);
        bodys[29] = view.findViewById(R.id.calendar_body29_RL);
        bodys[30] = view.findViewById(R.id.calendar_body30_RL);
        bodys[31] = view.findViewById(R.id.calendar_body31_RL);
        bodys[32] = view.findViewById(R.id.calendar_body32_RL);
        bodys[33] = view.findViewById(R.id.calendar_body33_RL);
        bodys[34] = view.findViewById(R.id.calendar_body34_RL);
        bodys[35] = view.findViewById(R.id.calendar_body35_RL);
        bodys[36] = view.findViewById(R.id.calendar_body36_RL);
        bodys[37] = view.findViewById(R.id.calendar_body37_RL);
        bodys[38] = view.findViewById(R.id.calendar_body38_RL);
        bodys[39] = view.findViewById(R.id.calendar_body39_RL);
        bodys[40] = view.findViewById(R.id.calendar_body40_RL);
        bodys[41] = view.findViewById(R.id.calendar_body41_RL);

        bgs[0] = (ImageView) view.findViewById(R.id.calendar_bg0_Img);
        bgs[1] = (ImageView) view.findViewById(R.id.calendar_bg1_Img);
        bgs[2] = (ImageView) view.findViewById(R.id.calendar_bg2_Img);
        bgs[3] = (ImageView) view.findViewById(R.id.calendar_bg3_Img);
        bgs[4] = (ImageView) view.findViewById(R.id.calendar_bg4_Img);
        bgs[5] = (ImageView) view.findViewById(R.id.calendar_bg5_Img);
        bgs[6] = (ImageView) view.findViewById(R.id.calendar_bg6_Img);
        bgs[7] = (ImageView) view.findViewById(R.id.calendar_bg7_Img);
        bgs[8] = (ImageView) view.findViewById(R.id.calendar_bg8_Img);
        bgs[9] = (ImageView) view.findViewById(R.id.calendar_bg9_Img);
        bgs[10] = (ImageView) view.findViewById(R.id.calendar_bg10_Img);
        bgs[11] = (ImageView) view.findViewById(R.id.calendar_bg11_Img);
        bgs[12] = (ImageView) view.findViewById(R.id.calendar_bg12_Img);
        bgs[13] = (ImageView) view.findViewById(R.id.calendar_bg13_Img);
        bgs[14] = (ImageView) view.findViewById(R.id.calendar_bg14_Img);
        bgs[15] = (ImageView) view.findViewById(R.id.calendar_bg15_Img);
        bgs[16] = (ImageView) view.findViewById(R.id.calendar_bg16_Img);
        bgs[17] = (ImageView) view.findViewById(R.id.calendar_bg17_Img);
        bgs[18] = (ImageView) view.findViewById(R.id.calendar_bg18_Img);
        bgs[19] = (ImageView) view.findViewById(R.id.calendar_bg19_Img);
        bgs[20] = (ImageView) view.findViewById(R.id.calendar_bg20_Img);
        bgs[21] = (ImageView) view.findViewById(R.id.calendar_bg21_Img);
        bgs[22] = (ImageView) view.findViewById(R.id.calendar_bg22_Img);
        bgs[23] = (ImageView) view.findViewById(R.id.calendar_bg23_Img);
        bgs[24] = (ImageView) view.findViewById(R.id.calendar_bg24_Img);
        bgs[25] = (ImageView) view.findViewById(R.id.calendar_bg25_Img);
        bgs[26] = (ImageView) view.findViewById(R.id.calendar_bg26_Img);
        bgs[27] = (ImageView) view.findViewById(R.id.calendar_bg27_Img);
        bgs[28] = (ImageView) view.findViewById(R.id.calendar_bg28_Img);
        bgs[29] = (ImageView) view.findViewById(R.id.calendar_bg29_Img);
        bgs[30] = (ImageView) view.findViewById(R.id.calendar_bg30_Img);
        bgs[31] = (ImageView) view.findViewById(R.id.calendar_bg31_Img);
        bgs[32] = (ImageView) view.findViewById(R.id.calendar_bg32_Img);
        bgs[33] = (ImageView) view.findViewById(R.id.calendar_bg33_Img);
        bgs[34] = (ImageView) view.findViewById(R.id.calendar_bg34_Img);
        bgs[35] = (ImageView) view.findViewById(R.id.calendar_bg35_Img);
        bgs[36] = (ImageView) view.findViewById(R.id.calendar_bg36_Img);
        bgs[37] = (ImageView) view.findViewById(R.id.calendar_bg37_Img);
        bgs[38] = (ImageView) view.findViewById(R.id.calendar_bg38_Img);
        bgs[39] = (ImageView) view.findViewById(R.id.calendar_bg39_Img);
        bgs[40] = (ImageView) view.findViewById(R.id.calendar_bg40_Img);
        bgs[41] = (ImageView) view.findViewById(R.id.calendar_bg41_Img);

        days[0] = (TextView) view.findViewById(R.id.calendar_day0_T);
        days[1] = (TextView) view.findViewById(R.id.calendar_day1_T);
        days[2] = (TextView) view.findViewById(R.id.calendar_day2_T);
        days[3] = (TextView) view.findViewById(R.id.calendar_day3_T);
        days[4] = (TextView) view.findViewById(R.id.calendar_day4_T);
        days[5] = (TextView) view.findViewById(R.id.calendar_day5_T);
        days[6] = (TextView) view.findViewById(R.id.calendar_day6_T);
        days[7] = (TextView) view.findViewById(R.id.calendar_day7_T);
        days[8] = (TextView) view.findViewById(R.id.calendar_day8_T);
        days[9] = (TextView) view.findViewById(R.id.calendar_day9_T);
        days[10] = (TextView) view.findViewById(R.id.calendar_day10_T);
        days[11] = (TextView) view.findViewById(R.id.calendar_day11_T);
        days[12] = (TextView) view.findViewById(R.id.calendar_day12_T);
        days[13] = (TextView) view.findViewById(R.id.calendar_day13_T);
        days[14] = (TextView) view.findViewById(R.id.calendar_day14_T);
        days[15] = (TextView) view.findViewById(R.id.calendar_day15_T);
        days[16] = (TextView) view.findViewById(R.id.calendar_day16_T);
        days[17] = (TextView) view.findViewById(R.id.calendar_day17_T);
        days[18] = (TextView) view.findViewById(R.id.calendar_day18_T);
        days[19] = (TextView) view.findViewById(R.id.calendar_day19_T);
        days[20] = (TextView) view.findViewById(R.id.calendar_day20_T);
        days[21] = (TextView) view.findViewById(R.id.calendar_day21_T);
        days[22] = (TextView) view.findViewById(R.id.calendar_day22_T);
        days[23] = (TextView) view.findViewById(R.id.calendar_day23_T);
        days[24] = (TextView) view.findViewById(R.id.calendar_day24_T);
        days[25] = (TextView) view.findViewById(R.id.calendar_day25_T);
        days[26] = (TextView) view.findViewById(R.id.calendar_day26_T);
        days[27] = (TextView) view.findViewById(R.id.calendar_day27_T);
        days[28] = (TextView) view.findViewById(R.id.calendar_day28_T);
        days[29] = (TextView) view.findViewById(R.id.calendar_day29_T);
        days[30] = (TextView) view.findViewById(R.id.calendar_day30_T);
        days[31] = (TextView) view.findViewById(R.id.calendar_day31_T);
        days[32] = (TextView) view.findViewById(R.id.calendar_day32_T);
        days[33] = (TextView) view.findViewById(R.id.calendar_day33_T);
        days[34] = (TextView) view.findViewById(R.id.calendar_day34_T);
        days[35] = (TextView) view.findViewById(R.id.calendar_day35_T);
        days[36] = (TextView) view.findViewById(R.id.calendar_day36_T);
        days[37] = (TextView) view.findViewById(R.id.calendar_day37_T);
        days[38] = (TextView) view.findViewById(R.id.calendar_day38_T);
        days[39] = (TextView) view.findViewById(R.id.calendar_day39_T);
        days[40] = (TextView) view.findViewById(R.id.calendar_day40_T);
        days[41] = (TextView) view.findViewById(R.id.calendar_day41_T);

        reds[0] = (ImageView) view.findViewById(R.id.calendar_red0_Img);
        reds[1] = (ImageView) view.findViewById(R.id.calendar_red1_Img);
        reds[2] = (ImageView) view.findViewById(R.id.calendar_red2_Img);
        reds[3] = (ImageView) view.findViewById(R.id.calendar_red3_Img);
        reds[4] = (ImageView) view.findViewById(R.id.calendar_red4_Img);
        reds[5] = (ImageView) view.findViewById(R.id.calendar_red5_Img);
        reds[6] = (ImageView) view.findViewById(R.id.calendar_red6_Img);
        reds[7] = (ImageView) view.findViewById(R.id.calendar_red7_Img);
        reds[8] = (ImageView) view.findViewById(R.id.calendar_red8_Img);
        reds[9] = (ImageView) view.findViewById(R.id.calendar_red9_Img);
        reds[10] = (ImageView) view.findViewById(R.id.calendar_red10_Img);
        reds[11] = (ImageView) view.findViewById(R.id.calendar_red11_Img);
        reds[12] = (ImageView) view.findViewById(R.id.calendar_red12_Img);
        reds[13] = (ImageView) view.findViewById(R.id.calendar_red13_Img);
        reds[14] = (ImageView) view.findViewById(R.id.calendar_red14_Img);
        reds[15] = (ImageView) view.findViewById(R.id.calendar_red15_Img);
        reds[16] = (ImageView) view.findViewById(R.id.calendar_red16_Img);
        reds[17] = (ImageView) view.findViewById(R.id.calendar_red17_Img);
        reds[18] = (ImageView) view.findViewById(R.id.calendar_red18_Img);
        reds[19] = (ImageView) view.findViewById(R.id.calendar_red19_Img);
        reds[20] = (ImageView) view.findViewById(R.id.calendar_red20_Img);
        reds[21] = (ImageView) view.findViewById(R.id.calendar_red21_Img);
        reds[22] = (ImageView) view.findViewById(R.id.calendar_red22_Img);
        reds[23] = (ImageView) view.findViewById(R.id.calendar_red23_Img);
        reds[24] = (ImageView) view.findViewById(R.id.calendar_red24_Img);
        reds[25] = (ImageView) view.findViewById(R.id.calendar_red25_Img);
        reds[26] = (ImageView) view.findViewById(R.id.calendar_red26_Img);
        reds[27] = (ImageView) view.findViewById(R.id.calendar_red27_Img);
        reds[28] = (ImageView) view.findViewById(R.id.calendar_red28_Img);
        reds[29] = (ImageView) view.findViewById(R.id.calendar_red29_Img);
        reds[30] = (ImageView) view.findViewById(R.id.calendar_red30_Img);
        reds[31] = (ImageView) view.findViewById(R.id.calendar_red31_Img);
        reds[32] = (ImageView) view.findViewById(R.id.calendar_red32_Img);
        reds[33] = (ImageView) view.findViewById(R.id.calendar_red33_Img);
        reds[34] = (ImageView) view.findViewById(R.id.calendar_red34_Img);
        reds[35] = (ImageView) view.findViewById(R.id.calendar_red35_Img);
        reds[36] = (ImageView) view.findViewById(R.id.calendar_red36_Img);
        reds[37] = (ImageView) view.findViewById(R.id.calendar_red37_Img);
        reds[38] = (ImageView) view.findViewById(R.id.calendar_red38_Img);
        reds[39] = (ImageView) view.findViewById(R.id.calendar_red39_Img);
        reds[40] = (ImageView) view.findViewById(R.id.calendar_red40_Img);
        reds[41] = (ImageView) view.findViewById(R.id.calendar_red41_Img);

        blues[0] = (ImageView) view.findViewById(R.id.calendar_blue0_Img);
        blues[1] = (ImageView) view.findViewById(R.id.calendar_blue1_Img);
        blues[2] = (ImageView) view.findViewById(R.id.calendar_blue2_Img);
        blues[3] = (ImageView) view.findViewById(R.id.calendar_blue3_Img);
        blues[4] = (ImageView) view.findViewById(R.id.calendar_blue4_Img);
        blues[5] = (ImageView) view.findViewById(R.id.calendar_blue5_Img);
        blues[6] = (ImageView) view.findViewById(R.id.calendar_blue6_Img);
        blues[7] = (ImageView) view.findViewById(R.id.calendar_blue7_Img);
        blues[8] = (ImageView) view.findViewById(R.id.calendar_blue8_Img);
        blues[9] = (ImageView) view.findViewById(R.id.calendar_blue9_Img);
        blues[10] = (ImageView) view.findViewById(R.id.calendar_blue10_Img);
        blues[11] = (ImageView) view.findViewById(R.id.calendar_blue11_Img);
        blues[12] = (ImageView) view.findViewById(R.id.calendar_blue12_Img);
        blues[13] = (ImageView) view.findViewById(R.id.calendar_blue13_Img);
        blues[14] = (ImageView) view.findViewById(R.id.calendar_blue14_Img);
        blues[15] = (ImageView) view.findViewById(R.id.calendar_blue15_Img);
        blues[16] = (ImageView) view.findViewById(R.id.calendar_blue16_Img);
        blues[17] = (ImageView) view.findViewById(R.id.calendar_blue17_Img);
        blues[18] = (ImageView) view.findViewById(R.id.calendar_blue18_Img);
        blues[19] = (ImageView) view.findViewById(R.id.calendar_blue19_Img);
        blues[20] = (ImageView) view.findViewById(R.id.calendar_blue20_Img);
        blues[21] = (ImageView) view.findViewById(R.id.calendar_blue21_Img);
        blues[22] = (ImageView) view.findViewById(R.id.calendar_blue22_Img);
        blues[23] = (ImageView) view.findViewById(R.id.calendar_blue23_Img);
        blues[24] = (ImageView) view.findViewById(R.id.calendar_blue24_Img);
        blues[25] = (ImageView) view.findViewById(R.id.calendar_blue25_Img);
        blues[26] = (ImageView) view.findViewById(R.id.calendar_blue26_Img);
        blues[27] = (ImageView) view.findViewById(R.id.calendar_blue27_Img);
        blues[28] = (ImageView) view.findViewById(R.id.calendar_blue28_Img);
        blues[29] = (ImageView) view.findViewById(R.id.calendar_blue29_Img);
        blues[30] = (ImageView) view.findViewById(R.id.calendar_blue30_Img);
        blues[31] = (ImageView) view.findViewById(R.id.calendar_blue31_Img);
        blues[32] = (ImageView) view.findViewById(R.id.calendar_blue32_Img);
        blues[33] = (ImageView) view.findViewById(R.id.calendar_blue33_Img);
        blues[34] = (ImageView) view.findViewById(R.id.calendar_blue34_Img);
        blues[35] = (ImageView) view.findViewById(R.id.calendar_blue35_Img);
        blues[36] = (ImageView) view.findViewById(R.id.calendar_blue36_Img);
        blues[37] = (ImageView) view.findViewById(R.id.calendar_blue37_Img);
        blues[38] = (ImageView) view.findViewById(R.id.calendar_blue38_Img);
        blues[39] = (ImageView) view.findViewById(R.id.calendar_blue39_Img);
        blues[40] = (ImageView) view.findViewById(R.id.calendar_blue40_Img);
        blues[41] = (ImageView) view.findViewById(R.id.calendar_blue41_Img);

        // init() needs all five arrays filled because it sets visibility and text on them.
        init();
        // getData() reads EmployeeId and OrganizationId from Staticc.companyInfo, so without it no
        // request is sent and the grid shows no dots.
        if (Staticc.companyInfo != null)
            getData();

        return view;
    }

    /**
     * 初始化
     */
    private void init(){
        Bundle args = getArguments();
        // With no arguments none of the fields are set, the header stays as the layout defines it,
        // and the grid keeps its layout state.
        if (args==null){
            return;
        }else {
            thisMonth = args.getBoolean("thisMonth");
            year = args.getString("year");
            month = args.getString("month");
            day = args.getString("day");
            currentMonth = args.getBoolean("currentMonth");
            index = args.getInt("index");

            Logg.e("tag","obj==========="+toString());
            Logg.e("tag","year="+args.getString("year"));
            Logg.e("tag","month="+args.getString("month"));
            Logg.e("tag","day="+args.getString("day"));

            yearmonthT.setText(year+"年"+month+"月");

            // Day 1 goes in the column of its weekday; 6 + 31 = 37 at most, so the 42 cells always
            // fit. For a 31-day month starting on Saturday, from is 6 and cells 6 to 36 are
            // filled, and cells 37 to 41 are hidden by the last loop.
            from = dayForWeek(year+"-"+month+"-01");
            count = dayOfMonth(year+"-"+month+"-01");
            // Leading cells before day 1 are hidden but still take up space, which keeps day 1 in
            // its weekday column.
            for (int i = 0;i<from;i++){
                bodys[i].setVisibility(View.INVISIBLE);
            }
            for (int i = from;i<from+count;i++){
                bodys[i].setVisibility(View.VISIBLE);
                // Because of the short-circuit &&, day is parsed only when currentMonth is true,
                // so other months never parse it.
                bgs[i].setVisibility(currentMonth && i-from+1==Integer.parseInt(day) ? View.VISIBLE : View.INVISIBLE);
                days[i].setText(String.valueOf(i-from+1));
                // Columns 0 and 6 are Sunday and Saturday, which get the grey colour; all other
                // days are black.
                days[i].setTextColor(
                        getResources().getColor(i % 7 ==0 || i%7==6 ? R.color.calendar_gray : R.color.calendar_black));

                // Runs after the grey or black colour above so that today's number is white on its
                // highlight, overriding the weekday colour.
                if (args.getBoolean("currentMonth") && i-from+1==Integer.parseInt(day)){
                    days[i].setTextColor(getResources().getColor(R.color.white));
                }
            }
            // Hides the trailing cells after the last day, up to index 41.
            for (int i = from+count;i<42;i++){
                bodys[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 算出某年某月中某天在本周是第几天
     * @param date
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int dayForWeek(String date) {
        // Parses the date in the default time zone and reads the weekday from a Calendar in that
        // same zone, so the weekday is the one for the calendar date written in the string.
        int day_week = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(date));
            day_week = c.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
            // grid column 0 to 6; a Monday, for example, gives 1.
            return day_week-1;// 以周日为第一天，周六为最后一天
        } catch (ParseException e) {
            // Returns -1 when the string does not match the "yyyy-MM-dd" pattern.
            return -1;
        }
    }


    /**
     * 算出某年某月的天数
     *
     * @param date
     *            parm, format:yyyy-MM-dd
     * @return 某年某月的天数
     */
    @SuppressWarnings("deprecation")
    public static int dayOfMonth(String date) {

        int day_of_month = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date toDay = format.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(toDay);
            // getActualMaximum takes the month length and leap years into account: 31 for January,
            // 30 for April, and 28 or 29 for February.
            day_of_month = cal.getActualMaximum(Calendar.DAY_OF_MONTH);// 获取Calendar对象的月中的最大天数
            return day_of_month;
        } catch (ParseException e) {
            // Returns -1 when the string does not match the "yyyy-MM-dd" pattern.
            return -1;
        }
    }

    /**
     * 请求本月数据
     */
    private void getData(){
        getDataCallback = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result,String msg) {

                // Once the activity instance is gone, the result is dropped, since showPercent()
                // and the dialog both depend on that instance.
                if (KaoqinActivityNew.instance==null){
                    return;
                }

                // A later getData() call replaces getDataCallback, so an older response that
                // arrives afterwards is ignored here.
                if (getDataCallback!=this){
                    return;
                }

                // A null result is dropped with no message, leaving the grid without dots.
                if (result==null){
                    return;
                }else {
                    Wodekaoqin_Result res = (Wodekaoqin_Result) result;
                    // Only Code "1" counts as success; any other code is dropped silently.
                    if ("1".equals(res.Code)){
                        if (res.Value!=null){
                            data = res.Value;
                            list = data.CardTimeList;
                            // showData() needs the day list, but the summary counts below are
                            // still passed on when the list is null.
                            if (list!=null){
                                showData();
                            }
                            // Only the page the activity is showing updates the shared percentage
                            // display, so a neighbouring month that loads later does not overwrite
                            // it.
                            if (index == KaoqinActivityNew.instance.currentIndex){
                                //当前月显示百分比
                                showPercent();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        };
        // This local Bundle hides the data field inside this method; the field is assigned only in
        // the callback.
        Bundle data = new Bundle();
        // onCreateView calls this only once Staticc.companyInfo is set.
        data.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        data.putString("OrganizationId",Staticc.companyInfo.OrganizationId);
        // Month key sent as year + "-" + month, with both parts exactly as given in the arguments.
        data.putString("Dtm",year+"-"+month);
        // Sends the request with the activity as context and parses the reply into
        // Wodekaoqin_Result, which onPost then receives.
        getDataTask = new GeneralGetTask(null,null,KaoqinActivityNew.instance,data,
                NetConst.ServerIP,"/UserService/http/AppGetMyAttendance", Wodekaoqin_Result.class,getDataCallback);
        getDataTask.execute();
    }

    /**
     * 显示从后台获取的数据
     */
    private void showData(){

        // Reversal happens in place on data.CardTimeList, so each call flips the order again;
        // getData's callback calls this once per response.
        Collections.reverse(list);

        // Element i is placed at cell from + i, which is day i + 1 of the month; days past the end
        // of the list get no dot and no click listener.
        for (int i = 0;i<list.size();i++){
            final Daka daka = list.get(i);
            // The blue dot needs both punch times present and all four statuses equal to "1" or
            // "4"; anything else, for example an on-duty exception status of "2", gives a red dot.
            if (!TextUtils.isEmpty(daka.OndutyTime) && !TextUtils.isEmpty(daka.OffdutyTime)
                    && ("1".equals(daka.RepairCardOndutyStatus) || "4".equals(daka.RepairCardOndutyStatus))
                    && ("1".equals(daka.RepairCardOffdutyStatus) || "4".equals(daka.RepairCardOffdutyStatus))
                    && ("1".equals(daka.ExceptionCardOndutyStatus) || "4".equals(daka.ExceptionCardOndutyStatus))
                    && ("1".equals(daka.ExceptionCardOffdutyStatus) || "4".equals(daka.ExceptionCardOffdutyStatus))){
                // Both branches register the same kind of listener, which captures this record;
                // only the dot colour differs between them.
                blues[from+i].setVisibility(View.VISIBLE);
                bodys[from+i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDaka = daka;
                        showAlert();
                    }
                });
            }else {
                reds[from+i].setVisibility(View.VISIBLE);
                bodys[from+i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDaka = daka;
                        showAlert();
                    }
                });
            }
        }
    }

    /**
     * 把后台返回的统计数据转成数字，交给KaoqinActivityNew显示
     */
    public void showPercent(){
        // Does nothing until a response has been stored or after the activity is gone.
        if (data!=null && KaoqinActivityNew.instance!=null){
            // Each count string goes through Integer.parseInt, so a null or non-numeric count
            // throws NumberFormatException. The six values are passed by position, so their order
            // must match the parameters of KaoqinActivityNew.showPercent.
            KaoqinActivityNew.instance.showPercent(
                    Integer.parseInt(data.WorkCount),
                    Integer.parseInt(data.AllCount),
                    Integer.parseInt(data.LateCount),
                    Integer.parseInt(data.WorkNotCard),
                    Integer.parseInt(data.AllCard),
                    Integer.parseInt(data.ExceptionCard));
        }
    }

    /**
     * 打卡信息
     */
    @SuppressWarnings("deprecation")
    private void showAlert(){

        // The dialog and its views are built only once, and each later click reuses them, so every
        // reset method has to set each label's text, colour and visibility again.
        if (alert==null){
            View v = inflater.inflate(R.layout.alert_daka,null);
            dateT = (TextView) v.findViewById(R.id.alertDaka_date_T);
            amTimeT = (TextView) v.findViewById(R.id.alertDaka_amTime_T);
            amBukaT = (TextView) v.findViewById(R.id.alertDaka_amBuka_T);
            amExceptionT = (TextView) v.findViewById(R.id.alertDaka_amException_T);
            lineV = v.findViewById(R.id.alertDaka_line_V);
            tipT = (TextView) v.findViewById(R.id.alertDaka_tip_T);
            pmTimeT = (TextView) v.findViewById(R.id.alertDaka_pmTime_T);
            pmBukaT = (TextView) v.findViewById(R.id.alertDaka_pmBuka_T);
            pmExceptionT = (TextView) v.findViewById(R.id.alertDaka_pmException_T);
            // The builder uses the activity instance as its context, not this fragment's.
            alert = new AlertDialog.Builder(KaoqinActivityNew.instance).setView(v).create();
        }
        // The window attributes are changed after the first show(), then show() is called again.
        // The width is a fixed 848 pixels, not scaled by screen density.
        alert.show();
        WindowManager.LayoutParams p = alert.getWindow().getAttributes();
        p.width = 848;
        alert.getWindow().setAttributes(p);
        alert.show();

        // Runs after the dialog is visible and fills it for currentDaka.
        resetData();
    }

    /**
     * 重置数据
     */
    private void resetData(){

        // The same year + "年" + CardTime string is sent as "Day" by shenqing().
        dateT.setText(year+"年"+currentDaka.CardTime);

        // These must run before the gradient below is built, because they set amTimeBgColor and
        // pmTimeBgColor.
        resetAMdata();
        resetPMdata();

        // The bar runs from the on-duty colour at the top to the off-duty colour at the bottom;
        // for example, a missing on-duty punch with a normal off-duty punch gives yellow fading to
        // blue.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{amTimeBgColor,pmTimeBgColor});
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            lineV.setBackgroundDrawable(drawable);
        }else {
            lineV.setBackground(drawable);
        }

        //计算共几小时几分钟
        if (TextUtils.isEmpty(currentDaka.OndutyTime) || TextUtils.isEmpty(currentDaka.OffdutyTime)){
            tipT.setText("今日未计入工时");
        }else {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The "HH:mm" times get the same fixed date and ":00" added, so only the time of
                // day affects the difference. For example, 09:00 to 18:30 gives 570 minutes, which
                // shows as 9 hours and 30 minutes.
                Date amd = format.parse("2017-01-01 "+currentDaka.OndutyTime+":00");
                Date pmd = format.parse("2017-01-01 "+currentDaka.OffdutyTime+":00");
                // Java division truncates toward zero, so an off-duty time earlier than the
                // on-duty time gives negative hours and minutes here.
                long minutes = (pmd.getTime()-amd.getTime())/1000/60;
                long h = minutes/60;
                long min = minutes%60;
                tipT.setText("今日共"+h+"小时"+min+"分钟");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重置上班数据
     */
    @SuppressWarnings("deprecation")
    private void resetAMdata(){
        // A missing on-duty punch is yellow, with no exception button. Its repair button is shown:
        // status "2" offers a repair request, "3" shows it pending and "4" done. Other values leave
        // its label as the previous day left it.
        if (TextUtils.isEmpty(currentDaka.OndutyTime)){
            amTimeT.setText("上班 缺卡");
            amTimeBgColor = YELLOW;
            amTimeT.setBackgroundResource(R.drawable.bg_dakatime_yellow);
            amBukaT.setVisibility(View.VISIBLE);
            if ("2".equals(currentDaka.RepairCardOndutyStatus)){
                amBukaT.setText("申请补卡");
                amBukaT.setTextColor(getResources().getColor(R.color.calendar_blue));
                amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                amBukaT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //申请上班补卡
                        shenqing("1","1");
                    }
                });
            }else if ("3".equals(currentDaka.RepairCardOndutyStatus)){
                amBukaT.setText("补卡中");
                amBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                amBukaT.setOnClickListener(null);
            }else if ("4".equals(currentDaka.RepairCardOndutyStatus)){
                amBukaT.setText("已补卡");
                amBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                amBukaT.setOnClickListener(null);
            }
            amExceptionT.setVisibility(View.GONE);
        }else {
            // With a punch present, the half-day is blue only when the repair status and the
            // exception status are each "1" or "4"; otherwise it goes to the red branch.
            amTimeT.setText("上班 "+currentDaka.OndutyTime);
            if ( ("1".equals(currentDaka.RepairCardOndutyStatus) || "4".equals(currentDaka.RepairCardOndutyStatus))
                    && ("1".equals(currentDaka.ExceptionCardOndutyStatus) || "4".equals(currentDaka.ExceptionCardOndutyStatus))){
                amTimeBgColor = BLUE;
                amTimeT.setBackgroundResource(R.drawable.bg_dakatime_blue);
                // The repair label is grey and not clickable here; it reads "正常打卡" for status "1"
                // and "已补卡" for "4".
                if ("1".equals(currentDaka.RepairCardOndutyStatus)){
                    amBukaT.setText("正常打卡");
                }else if ("4".equals(currentDaka.RepairCardOndutyStatus)){
                    amBukaT.setText("已补卡");
                }
                amBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                amBukaT.setOnClickListener(null);
                // The exception tag is hidden for "1" and shown as passed for "4"; these are the
                // only two values that reach this branch.
                if ("1".equals(currentDaka.ExceptionCardOndutyStatus)){
                    amExceptionT.setVisibility(View.GONE);
                }else {
                    if ("4".equals(currentDaka.ExceptionCardOndutyStatus)){
                        amExceptionT.setVisibility(View.VISIBLE);
                        amExceptionT.setText("已通过");
                        amExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        amExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        amExceptionT.setOnClickListener(null);
                    }
                }
                // Only repair "1" with exception "4" hides the repair label, leaving just the
                // passed tag. For example, repair "4" with exception "1" shows "已补卡" and hides the
                // exception tag.
                if ("1".equals(currentDaka.RepairCardOndutyStatus) && "4".equals(currentDaka.ExceptionCardOndutyStatus)){
                    amBukaT.setVisibility(View.GONE);
                }else {
                    amBukaT.setVisibility(View.VISIBLE);
                }
            }else {
                // In the red branch a repair status of "1" hides the repair button, while "2", "3"
                // and "4" show the same request, pending and done states as for a missing punch.
                amTimeBgColor = RED;
                amTimeT.setBackgroundResource(R.drawable.bg_dakatime_red);
                if ("1".equals(currentDaka.RepairCardOndutyStatus)){
                    amBukaT.setVisibility(View.GONE);
                }else {
                    amBukaT.setVisibility(View.VISIBLE);
                    if ("2".equals(currentDaka.RepairCardOndutyStatus)){
                        amBukaT.setText("申请补卡");
                        amBukaT.setTextColor(getResources().getColor(R.color.calendar_blue));
                        amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                        amBukaT.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                shenqing("1","1");
                            }
                        });
                    }else if ("3".equals(currentDaka.RepairCardOndutyStatus)){
                        amBukaT.setText("补卡中");
                        amBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        amBukaT.setOnClickListener(null);
                    }else if ("4".equals(currentDaka.RepairCardOndutyStatus)){
                        amBukaT.setText("已补卡");
                        amBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        amBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        amBukaT.setOnClickListener(null);
                    }
                }
                // The exception button follows the same states for the on-duty half: "2" lets the
                // user file a request through shenqing("2","1"), "3" shows it pending and "4"
                // shows it as passed.
                if ("1".equals(currentDaka.ExceptionCardOndutyStatus)){
                    amExceptionT.setVisibility(View.GONE);
                }else {
                    amExceptionT.setVisibility(View.VISIBLE);
                    if ("2".equals(currentDaka.ExceptionCardOndutyStatus)){
                        amExceptionT.setText("申请异常");
                        amExceptionT.setTextColor(getResources().getColor(R.color.calendar_blue));
                        amExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                        amExceptionT.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                shenqing("2","1");//申请异常
                            }
                        });
                    }else if ("3".equals(currentDaka.ExceptionCardOndutyStatus)){
                        amExceptionT.setText("申请中");
                        amExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        amExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        amExceptionT.setOnClickListener(null);
                    }else if ("4".equals(currentDaka.ExceptionCardOndutyStatus)){
                        amExceptionT.setText("已通过");
                        amExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        amExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        amExceptionT.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * 重置下班数据
     */
    @SuppressWarnings("deprecation")
    private void resetPMdata(){
        // The off-duty half follows the same rules as resetAMdata(), but reads the Offduty fields
        // and sends AttTypeId "2"; a missing punch is yellow, has no exception button, and repair
        // status "2" offers a request.
        if (TextUtils.isEmpty(currentDaka.OffdutyTime)){
            pmTimeT.setText("下班 缺卡");
            pmTimeBgColor = YELLOW;
            pmTimeT.setBackgroundResource(R.drawable.bg_dakatime_yellow);
            pmBukaT.setVisibility(View.VISIBLE);
            if ("2".equals(currentDaka.RepairCardOffdutyStatus)){
                pmBukaT.setText("申请补卡");
                pmBukaT.setTextColor(getResources().getColor(R.color.calendar_blue));
                pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                pmBukaT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //申请下班补卡
                        shenqing("1","2");
                    }
                });
            }else if ("3".equals(currentDaka.RepairCardOffdutyStatus)){
                pmBukaT.setText("补卡中");
                pmBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                pmBukaT.setOnClickListener(null);
            }else if ("4".equals(currentDaka.RepairCardOffdutyStatus)){
                pmBukaT.setText("已补卡");
                pmBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                pmBukaT.setOnClickListener(null);
            }
            pmExceptionT.setVisibility(View.GONE);
        }else {
            // With an off-duty punch present, the colour is blue only when both off-duty statuses
            // are "1" or "4"; otherwise it is red.
            pmTimeT.setText("下班 "+currentDaka.OffdutyTime);
            if ( ("1".equals(currentDaka.RepairCardOffdutyStatus) || "4".equals(currentDaka.RepairCardOffdutyStatus))
                    && ("1".equals(currentDaka.ExceptionCardOffdutyStatus) || "4".equals(currentDaka.ExceptionCardOffdutyStatus))){
                pmTimeBgColor = BLUE;
                pmTimeT.setBackgroundResource(R.drawable.bg_dakatime_blue);
                if ("1".equals(currentDaka.RepairCardOffdutyStatus)){
                    pmBukaT.setText("正常打卡");
                }else if ("4".equals(currentDaka.RepairCardOffdutyStatus)){
                    pmBukaT.setText("已补卡");
                }
                pmBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                pmBukaT.setOnClickListener(null);
                if ("1".equals(currentDaka.ExceptionCardOffdutyStatus)){
                    pmExceptionT.setVisibility(View.GONE);
                }else {
                    if ("4".equals(currentDaka.ExceptionCardOffdutyStatus)){
                        pmExceptionT.setVisibility(View.VISIBLE);
                        pmExceptionT.setText("已通过");
                        pmExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        pmExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        pmExceptionT.setOnClickListener(null);
                    }
                }
                // Only repair "1" with exception "4" hides the repair label, matching the on-duty
                // rule.
                if ("1".equals(currentDaka.RepairCardOffdutyStatus) && "4".equals(currentDaka.ExceptionCardOffdutyStatus)){
                    pmBukaT.setVisibility(View.GONE);
                }else {
                    pmBukaT.setVisibility(View.VISIBLE);
                }
            }else {
                // In the red branch repair status "1" hides the repair button; "2" offers a
                // request, while "3" and "4" show grey, non-clickable states.
                pmTimeBgColor = RED;
                pmTimeT.setBackgroundResource(R.drawable.bg_dakatime_red);
                if ("1".equals(currentDaka.RepairCardOffdutyStatus)){
                    pmBukaT.setVisibility(View.GONE);
                }else {
                    pmBukaT.setVisibility(View.VISIBLE);
                    if ("2".equals(currentDaka.RepairCardOffdutyStatus)){
                        pmBukaT.setText("申请补卡");
                        pmBukaT.setTextColor(getResources().getColor(R.color.calendar_blue));
                        pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                        pmBukaT.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                shenqing("1","2");
                            }
                        });
                    }else if ("3".equals(currentDaka.RepairCardOffdutyStatus)){
                        pmBukaT.setText("补卡中");
                        pmBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        pmBukaT.setOnClickListener(null);
                    }else if ("4".equals(currentDaka.RepairCardOffdutyStatus)){
                        pmBukaT.setText("已补卡");
                        pmBukaT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        pmBukaT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        pmBukaT.setOnClickListener(null);
                    }
                }
                if ("1".equals(currentDaka.ExceptionCardOffdutyStatus)){
                    pmExceptionT.setVisibility(View.GONE);
                }else {
                    pmExceptionT.setVisibility(View.VISIBLE);
                    // Exception status "2" lets the user file an off-duty exception request; "3"
                    // shows it pending and "4" shows it as passed.
                    if ("2".equals(currentDaka.ExceptionCardOffdutyStatus)){
                        pmExceptionT.setText("申请异常");
                        pmExceptionT.setTextColor(getResources().getColor(R.color.calendar_blue));
                        pmExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_blue);
                        pmExceptionT.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                shenqing("2","2");//申请异常
                            }
                        });
                    }else if ("3".equals(currentDaka.ExceptionCardOffdutyStatus)){
                        pmExceptionT.setText("申请中");
                        pmExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        pmExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        pmExceptionT.setOnClickListener(null);
                    }else if ("4".equals(currentDaka.ExceptionCardOffdutyStatus)){
                        pmExceptionT.setText("已通过");
                        pmExceptionT.setTextColor(getResources().getColor(R.color.calendar_gray));
                        pmExceptionT.setBackgroundResource(R.drawable.bg_dakabtn_gray);
                        pmExceptionT.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * 申请
     * @param TypeId 为申请类型：1补卡	2异常
     * @param AttTypeId 为申请上班或下班：1上班	2下班
     */
    @Event(R.id.alertDaka_amBuka_T)
    private void shenqing(String TypeId,String AttTypeId){
        // The record is captured at call time so that the callback updates the day the request was
        // for; resetData() afterwards redraws whichever day currentDaka holds by then.
        final Daka daka = currentDaka;
        shenqingCallback = new TaskCallBack() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPost(Object result, String msg) {

                // Once the activity is gone, the reply is dropped without a toast, since the
                // toasts use the activity as their context.
                if (KaoqinActivityNew.instance==null){
                    return;
                }

                // A newer shenqing() call replaces shenqingCallback, so an earlier reply is
                // dropped, including its toast.
                if (shenqingCallback!=this){
                    return;
                }

                // A null result is reported as a network error, and the local statuses stay
                // unchanged.
                if (result==null){
                    Toastt.shortToast(KaoqinActivityNew.instance,"网络错误");
                }else {
                    Normal_Result res = (Normal_Result) result;
                    if ("1".equals(res.Code)){
                        Toastt.shortToast(KaoqinActivityNew.instance,"已提交申请");
                        // On success the requested day's local status is set to "3" (pending) and
                        // the dialog is redrawn, so the button turns grey without a refetch. The
                        // grid dot, set in showData(), stays as it was.
                        if ("1".equals(TypeId)){//点击了补卡的
                            if ("1".equals(AttTypeId)){
                                daka.RepairCardOndutyStatus = "3";
                            }else {
                                daka.RepairCardOffdutyStatus = "3";
                            }
                        }else {//点击异常的
                            if ("1".equals(AttTypeId)){
                                daka.ExceptionCardOndutyStatus = "3";
                            }else {
                                daka.ExceptionCardOffdutyStatus = "3";
                            }
                        }
                        resetData();
                    }else {
                        // On a server-side refusal, the server's own Message is shown, and the
                        // local statuses stay unchanged.
                        Toastt.shortToast(KaoqinActivityNew.instance,res.Message);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        };
        // The parameters are read from currentDaka, which is the same record as daka at this
        // point. For a missing punch, Tim is the empty or null time field for that half-day.
        Bundle data = new Bundle();
        data.putString("EmployeeId", Staticc.companyInfo.EmployeeId);
        data.putString("OrganizationId",Staticc.companyInfo.OrganizationId);
        data.putString("TypeId",TypeId);
        data.putString("AttTypeId",AttTypeId);
        data.putString("AppKey", Staticc.companyInfo.AppKey);
        data.putString("Day",year+"年"+currentDaka.CardTime);
        data.putString("Tim","1".equals(AttTypeId)?currentDaka.OndutyTime:currentDaka.OffdutyTime);
        // The client id sent comes from the matching half-day's exception field, for both repair
        // and exception requests.
        data.putString("LastClientId",
                "1".equals(AttTypeId)?currentDaka.ExceptionOndutyLastClientId:currentDaka.ExceptionOffdutyLastClientId);
        // Sends the request with the activity as context and parses the reply into Normal_Result
        // for the callback above.
        shenqingTask = new GeneralGetTask(null,null,KaoqinActivityNew.instance,data,
                NetConst.ServerIP,"/UserService/http/PostWrong", Normal_Result.class,shenqingCallback);
        shenqingTask.execute();
    }
}
