/*
 * Covers registration on RegistActivity against the stub backend: requesting an SMS code,
 * submitting the form, then logging in with the new account on LoginActivity. Field checks show
 * their toasts without a server reply, while server refusals and a failed connection each show
 * their own toast without closing the screen. The helpers type, openLogin and logIn are
 * package-visible; RepwdActivityTest imports type to fill its fields.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.welvator.AppTestBase;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J4: register with an SMS code, then log in with the new account. */
public class RegistActivityTest extends AppTestBase {

	@Before
	public void startStub() throws Exception {
		// Started before every test, so requests from the screens reach the stub.
		BackendStub.start();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Sets all four form fields together, overwriting the previous values, so each check starts
	 * from a complete, known form.
	 */
	private static void fill(Activity a, String tel, String pwd, String confirm, String code) {
		type(a, R.id.regist_tel_E, tel);
		type(a, R.id.regist_newpwd_E, pwd);
		type(a, R.id.regist_confirmpwd_E, confirm);
		type(a, R.id.regist_code_E, code);
	}

	/** The login screen, its phone-state permission granted earlier. */
	static LoginActivity openLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return Robolectric.setupActivity(LoginActivity.class);
	}

	/** Logs in on LoginActivity and returns the screen it opens (null if none). */
	static String logIn(LoginActivity login, String tel, String pwd) throws InterruptedException {
		type(login, R.id.login_account_E, tel);
		type(login, R.id.login_pwd_E, pwd);
		login.findViewById(R.id.login_commit_B).performClick();
		// Waits until either a screen has started (login went through) or popTip has closed;
		// peeking leaves the intent in place, so the next line can still read and consume it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !login.popTip.isShowing());
		return shadowOf(login).peekNextStartedActivity() == null ? null
				: shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void registersWithSmsCodeThenLogsIn() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_regist_T).performClick();
		// The register screen is built from the intent that the login screen's register link
		// started, so it receives whatever extras that intent carries.
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(a, R.id.regist_tel_E, "13900000009");
		assertEquals("请注意查收", toastAfterClick(a.findViewById(R.id.regist_get_B)));
		// The code is read from the stub's SmsCodes under the phone number, as the user would read
		// it from the text message.
		String sms = BackendStub.data().getJSONObject("SmsCodes").getString("13900000009");
		fill(a, "13900000009", "new123", "new123", sms);
		assertEquals("注册成功", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		assertTrue(a.isFinishing());
		// Logging in with the new number and password opens MainActivityNew, which shows that the
		// registration reached the stub's account data.
		assertEquals(MainActivityNew.class.getName(), logIn(login, "13900000009", "new123"));
	}

	@Test
	public void fieldChecks() throws Exception {
		RegistActivity a = Robolectric.setupActivity(RegistActivity.class);
		assertEquals("请输入手机号", toastAfterClick(a.findViewById(R.id.regist_get_B)));
		// Each fill breaks exactly one rule: a mismatched confirmation, a five-character password,
		// then an underscore, against the rule of 6 to 20 letters or digits.
		fill(a, "13900000009", "abc123", "abc124", "123456");
		assertEquals("密码不一致", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		fill(a, "13900000009", "abc12", "abc12", "123456");
		assertEquals("密码需要为6~20位字母或数字", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		fill(a, "13900000009", "abc_123", "abc_123", "123456");
		assertEquals("密码需要为6~20位字母或数字", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
	}

	@Test
	public void serverRefusalsAndFailedNetwork() throws Exception {
		RegistActivity a = Robolectric.setupActivity(RegistActivity.class);
		// This number is already registered in the stub, so both getting a code and committing are
		// refused.
		fill(a, "13800000001", "abc123", "abc123", "123456");
		assertEquals("手机号已存在", toastAfterClick(a.findViewById(R.id.regist_get_B)));
		assertEquals("手机号已存在", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		type(a, R.id.regist_tel_E, "13900000009");
		// With an unregistered number, the stub rejects the made-up code 123456.
		assertEquals("验证码错误", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		String server = NetConst.ServerIP;
		// Points the server at a local address where requests fail; the finally block restores the
		// address because NetConst.ServerIP is static and later tests rely on it.
		NetConst.ServerIP = "http://127.0.0.1:9";
		try {
			assertEquals("网络错误", toastAfterClick(a.findViewById(R.id.regist_get_B)));
			assertEquals("网络错误", toastAfterClick(a.findViewById(R.id.regist_commit_B)));
		} finally {
			NetConst.ServerIP = server;
		}
		// None of the failures closes the screen.
		assertFalse(a.isFinishing());
	}
}
