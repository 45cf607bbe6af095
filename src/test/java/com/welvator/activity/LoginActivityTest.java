/*
 * setUp starts BackendStub, grants READ_PHONE_STATE and creates LoginActivity. login() fills both
 * fields, taps the button and waits for the answer. The two-company account gets a picker, and
 * choosing the second company sets Staticc.companyInfo and stores the appkey and hashed password.
 * An empty field raises a toast, a wrong password shows a tip, and a device id that differs brings
 * a warning dialog. Without the permission the login still goes on.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetix.u.DataShared;
import com.welvator.AppTestBase;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3: log in on LoginActivity against the backend stand-in. */
public class LoginActivityTest extends AppTestBase {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        BackendStub.start();
        // Granted before the activity exists, so the login can read the device id.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    /** Types the account and password, taps 登录 and waits until the "正在登录" tip has its answer. */
    private void login(String account, String pwd) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.login_account_E)).setText(account);
        ((EditText) activity.findViewById(R.id.login_pwd_E)).setText(pwd);
        activity.findViewById(R.id.login_commit_B).performClick();
        // Stops when popTip was never created (an empty field is refused before any request), when
        // it is hidden, or when its text has been replaced by the server's answer, such as the
        // wrong-password message.
        waitFor(() -> activity.popTip == null || !activity.popTip.isShowing() || !"正在登录".equals(activity.popTipMsgT.getText().toString()));
    }

    private String nextScreen() {
        // Throws if no screen was started; each call removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void accountWithTwoCompaniesPicksOneAndOpensMainScreen() throws Exception {
        login("13800000001", "abc123");
        ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv);
        assertEquals(2, companies.getAdapter().getCount());
        TextView second = companies.getAdapter().getView(1, null, companies).findViewById(R.id.itemAlertSelect_Text);
        assertEquals("星河物业", second.getText().toString());
        // Position 1 chooses the second company in the list.
        companies.performItemClick(second, 1, 0);
        assertEquals(MainActivityNew.class.getName(), nextScreen());
        // The employee id belongs to the chosen company, not to the first one.
        assertEquals("E2001", Staticc.companyInfo.EmployeeId);
        DataShared shared = new DataShared(activity);
        assertEquals("AK2002", shared.readStr("KEY_Appkey"));
        // Only the MD5 of the password is kept in storage.
        assertEquals(MD5.encrypt("abc123"), shared.readStr("KEY_Password"));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        login("13800000002", "");
        assertEquals("账户信息不完整", ShadowToast.getTextOfLatestToast());
        login("13800000002", "wrong1");
        assertEquals("密码错误", activity.popTipMsgT.getText().toString());
        // Neither refusal may open another screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherDeviceThanTheCompanysLastGetsTheWarning() throws Exception {
        // This device id is what brings the warning asserted below.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        login("13800000003", "abc123");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您在非常用设备上登录,考勤记录将标示为异常", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click so that the main screen gets started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivityNew.class.getName(), nextScreen());
    }

    @Test
    public void withoutThePhoneStatePermissionTheLoginGoesOn() throws Exception {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        login("13800000003", "abc123");
        // No warning dialog is expected here; the login goes straight to the main screen.
        assertEquals(MainActivityNew.class.getName(), nextScreen());
    }
}
