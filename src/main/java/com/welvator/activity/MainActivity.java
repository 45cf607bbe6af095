/*
 * Main screen after login. It loads the saved account from preferences into the static holders in
 * Staticc, picks the active company and shows the door-opening fragment in the body container. Two
 * header controls open list dialogs. The settings dialog offers change password or log out. The
 * company dialog switches company, saves the chosen app key and pushes the new company into the
 * fragment's static instance. init has to run first, because the dialog adapters and the company
 * switch read Staticc.account. Leaving the app by Back takes two presses within half a second.
 */
package com.welvator.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welvator.bean.Account;
import com.welvator.bean.CompanyInfo;
import com.welvator.fragment.OpenFragment;
import com.welvator.powergo.R;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

public class MainActivity extends BaseActivity implements OpenFragment.OnFragmentInteractionListener, View.OnClickListener {
    /**
     * fragmentArray, tagImgIds and tagNames are parallel arrays indexed by tab position, and
     * getTabItemView reads the icon and label at the same index, so all three must keep the same
     * length and order.
     */
    private Class fragmentArray[] = {OpenFragment.class};
    private int[] tagImgIds = {R.drawable.account_icon};
    private String[] tagNames = {"开门"};
    private FragmentTabHost mTabHost;
    private ImageView quitImg;
    /**
     * Class of the fragment now shown. Its simple name doubles as the fragment manager tag, which
     * is how changeFrag finds the fragment again to hide it.
     */
    private Class currentFrag;
    private TextView selectCompanyT;

    private AlertDialog alertSet;
    private ListView setLV;
    /**
     * Labels for the settings dialog. The item click handler maps position 0 to change password
     * and position 1 to log out, so reordering this array requires changing that handler too.
     */
    private String sets[] = new String[]{"修改密码", "退出登录"};

    private AlertDialog alertSelectCompany;
    private ListView selectCompanyLV;


    private LayoutInflater layoutInflater;
    /**
     * Set by the first Back press and cleared 500 ms later by a posted runnable; a Back press
     * while it is true finishes the activity.
     */
    private boolean isExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills Staticc.account and Staticc.companyInfo before the fragment is added and before
        // any dialog can be opened.
        init();
        quitImg = findViewById(R.id.main_quit_Img);
        quitImg.setOnClickListener(this);

        selectCompanyT = findViewById(R.id.main_selectCompany_T);
        selectCompanyT.setOnClickListener(this);

        changeFrag(OpenFragment.class);
    }

    private void init() {
        String accountStr = shared.readStr("KEY_Account");
        Staticc.account = JSON.parseObject(accountStr, Account.class);

        // With no companies the stored app key is cleared, so a stale key cannot be matched later;
        // Staticc.companyInfo is not assigned in this case.
        if (Staticc.account.CompanyInfo == null || Staticc.account.CompanyInfo.isEmpty()) {
            shared.writeStr("KEY_Appkey","");
        }else{
            // restore the previously selected company, falling back to the first one
            String pre_appkey = shared.readStr("KEY_Appkey");
            // Example: if the stored key equals the AppKey of the third company, preIndex becomes
            // 2; an empty key or no match falls back to index 0.
            int preIndex = 0;
            if(!TextUtils.isEmpty(pre_appkey)){
                int i = 0;
                for(CompanyInfo ci : Staticc.account.CompanyInfo){
                    if(pre_appkey.equals(ci.AppKey)){
                        preIndex = i;
                        break;
                    }
                    i++;
                }
            }
            Staticc.companyInfo = Staticc.account.CompanyInfo.get(preIndex);
        }
    }

    public void changeFrag(Class clazz) {
        FragmentManager mFragMgr = getSupportFragmentManager();
        FragmentTransaction mTransaction = mFragMgr.beginTransaction();
        // The previous fragment is hidden rather than removed, so its view and state survive and
        // it can be shown again later without being recreated.
        if (currentFrag != null) {
            Fragment currFrag = mFragMgr.findFragmentByTag(currentFrag.getSimpleName());
            if (currFrag != null) {
                mTransaction.hide(currFrag);
            }
        }
        // Existing fragments are looked up by tag first, so calling this again for the same class,
        // or after recreation, does not add a second copy.
        Fragment toFrag = mFragMgr.findFragmentByTag(clazz.getSimpleName());
        if (toFrag == null) {
            try {
                // Needs a public no-argument constructor. If creation fails, nothing is shown, but
                // currentFrag is still set to the requested class.
                toFrag = (Fragment) clazz.newInstance();
                mTransaction.add(R.id.main_body, toFrag, clazz.getSimpleName());
            } catch (Exception e) {
                toFrag = null;
            }
        }
        if (toFrag != null) {
            mTransaction.show(toFrag);
        }
        // Lets the switch be committed even after the activity state is saved; the transaction may
        // then be lost if the activity is restored.
        mTransaction.commitAllowingStateLoss();
        currentFrag = clazz;
    }

    private View getTabItemView(int index) {
        View view = layoutInflater.inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(tagImgIds[index]);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(tagNames[index]);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_selectCompany_T:
                selectCompanyInfo();
                break;
            case R.id.main_quit_Img:
                selectSet();
                break;
            default:
                break;
        }
    }

    public void selectSet() {
        // The dialog and its list are built once and reused, while the adapter and click listener
        // are set again on every call.
        if (alertSet == null) {
            View view = inflater.inflate(R.layout.alert_select, null   );
            setLV = view.findViewById(R.id.alertSelect_lv);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertSet = builder.setView(view).create();
            alertSet.setCanceledOnTouchOutside(true);
        }
        alertSet.show();

        // Uses the view-holder pattern: each inflated row stores a Tag holding its TextView, so
        // recycled rows skip findViewById.
        setLV.setAdapter(new BaseAdapter() {
            Tag tag;

            @Override
            public int getCount() {
                if (sets == null) return 0;
                return sets.length;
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
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }
                tag.text.setText(sets[position]);
                return convertView;
            }

            class Tag {
                TextView text;
            }
        });
        setLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertSet.dismiss();
                // Positions match the order of the sets array.
                if (position == 0) {
                    startActivity(new Intent(context, RepwdActivity.class));
                } else if (1 == position) {
                    // Logging out asks for confirmation first and only calls quit from the
                    // positive button.
                    new android.app.AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("确定退出登录？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    quit();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
    }

    /**
     * Clears the stored login ID, password, account JSON and app key, opens the login screen and
     * finishes this activity, so Back cannot return here.
     */
    private void quit() {
        shared.writeStr("KEY_LoginID", "");
        shared.writeStr("KEY_Password", "");
        shared.writeStr("KEY_Account", "");
        shared.writeStr("KEY_Appkey","");
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void selectCompanyInfo() {
        // Built lazily like the settings dialog. The list is read from Staticc.account on every
        // show, so it reflects the current account.
        if (alertSelectCompany == null) {
            View view = inflater.inflate(R.layout.alert_select, null   );
            selectCompanyLV = view.findViewById(R.id.alertSelect_lv);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertSelectCompany = builder.setView(view).create();
            alertSelectCompany.setCanceledOnTouchOutside(true);
        }
        alertSelectCompany.show();

        selectCompanyLV.setAdapter(new BaseAdapter() {
            Tag tag;

            @Override
            public int getCount() {
                // A null company list shows an empty dialog rather than failing.
                if (Staticc.account.CompanyInfo == null) return 0;
                return Staticc.account.CompanyInfo.size();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_alert_select, null);
                    tag = new Tag();
                    tag.text = convertView.findViewById(R.id.itemAlertSelect_Text);
                    convertView.setTag(tag);
                } else {
                    tag = (Tag) convertView.getTag();
                }
                CompanyInfo ci = Staticc.account.CompanyInfo.get(position);
                tag.text.setText(ci.CompanyName);
                return convertView;
            }

            class Tag {
                TextView text;
            }
        });
        selectCompanyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertSelectCompany.dismiss();
                // The clicked position indexes the same list the adapter draws from, so row and
                // company always line up.
                Staticc.companyInfo = Staticc.account.CompanyInfo.get(position);
                String appkey = Staticc.companyInfo.AppKey;
                // Saving the key lets init select this company again on the next launch.
                shared.writeStr("KEY_Appkey",appkey);

                // Pushes the change into the fragment through its static instance: it reloads,
                // shows the new company name and clears the selected key text.
                OpenFragment.instance.refresh();
                OpenFragment.instance.companyNameT.setText(Staticc.companyInfo.CompanyName);
                OpenFragment.instance.selectKeyT.setText("");
            }
        });
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is swallowed while the fragment's popup is showing.
            if (OpenFragment.instance != null && OpenFragment.instance.popTip != null && OpenFragment.instance.popTip.isShowing()) {
                return true;
            }
            if (!isExit) {
                Toastt.shortToast(this,"双击返回键退出");
                isExit = true;
                // Example: a press at 0 ms shows the toast and sets the flag; a second press at
                // 300 ms finishes the activity, while a press at 700 ms finds the flag cleared and
                // shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 500);
            } else {
                finish();
                Toastt.cancel();
            }
            // Every Back press is consumed here, so the default handling never finishes the
            // activity on its own.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cancels any toast still showing so it does not stay on screen over another activity.
        Toastt.cancel();
        super.onPause();
    }
}
