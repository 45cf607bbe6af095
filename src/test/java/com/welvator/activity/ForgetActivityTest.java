/*
 * Exercises ForgetActivity with BackendStub. Asking for a code issues an SMS code, which the test
 * reads from BackendStub.data(). Committing with it changes the password: the old one no longer
 * logs in, and the new one reaches MainActivityNew. An unknown number, a wrong code and unmatched
 * passwords each get their own toast.
 */
package com.welvator.activity;

import static com.welvator.activity.RegistActivityTest.logIn;
import static com.welvator.activity.RegistActivityTest.openLogin;
import static com.welvator.activity.RegistActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvator.AppTestBase;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J5: reset a forgotten password with an SMS code, then log in with the new one. */
public class ForgetActivityTest extends AppTestBase {

	@Before
	public void startStub() throws Exception {
		BackendStub.start();
	}

	/**
	 * Fills all four fields with the same password in both password fields, so only a later edit
	 * makes them differ.
	 */
	private static void fill(ForgetActivity a, String tel, String pwd, String code) {
		type(a, R.id.forget_tel_E, tel);
		type(a, R.id.forget_newpwd_E, pwd);
		type(a, R.id.forget_confirmpwd_E, pwd);
		type(a, R.id.forget_code_E, code);
	}

	@Test
	public void resetsPasswordThenLogsInWithIt() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_forget_T).performClick();
		// Builds ForgetActivity from the intent the login screen started, so it opens as it does
		// from the login link.
		ForgetActivity a = Robolectric.buildActivity(ForgetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(a, R.id.forget_tel_E, "13800000002");
		assertEquals("请注意查收", toastAfterClick(a.findViewById(R.id.forget_get_B)));
		// Uses the code the backend issued for this number, so the commit carries a valid one.
		fill(a, "13800000002", "new456", BackendStub.data().getJSONObject("SmsCodes").getString("13800000002"));
		assertEquals("修改成功", toastAfterClick(a.findViewById(R.id.forget_commit_B)));
		assertTrue(a.isFinishing());
		// The old password no longer logs in; the new one opens MainActivityNew.
		assertNull(logIn(login, "13800000002", "abc123"));
		assertEquals(MainActivityNew.class.getName(), logIn(login, "13800000002", "new456"));
	}

	@Test
	public void unknownPhoneAndWrongCodeAreRefused() throws Exception {
		ForgetActivity a = Robolectric.setupActivity(ForgetActivity.class);
		fill(a, "13900000007", "new456", "123456");
		assertEquals("手机号不存在", toastAfterClick(a.findViewById(R.id.forget_get_B)));
		assertEquals("手机号不存在", toastAfterClick(a.findViewById(R.id.forget_commit_B)));
		fill(a, "13800000002", "new456", "123456");
		assertEquals("验证码错误", toastAfterClick(a.findViewById(R.id.forget_commit_B)));
		// The code is still wrong here, yet the mismatch toast appears, so the passwords are
		// compared before the code is checked.
		type(a, R.id.forget_confirmpwd_E, "new457");
		assertEquals("密码不一致", toastAfterClick(a.findViewById(R.id.forget_commit_B)));
	}
}
