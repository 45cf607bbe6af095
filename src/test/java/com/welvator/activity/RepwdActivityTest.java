/*
 * Tests changing the password from the settings screen. Setup sets a static account, stores the
 * hashed old password in DataShared and opens RepwdActivity through the settings row, as the real
 * flow does. commit fills the three fields and returns the resulting toast. With it, one test
 * checks a successful change, which updates both the stored hash and the stub's account, and the
 * other checks the form rules and a wrong old password.
 */
package com.welvator.activity;

import static com.welvator.activity.RegistActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.bratetix.u.DataShared;
import com.welvator.AppTestBase;
import com.welvator.bean.Account;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J20: change the login password from the settings screen. */
public class RepwdActivityTest extends AppTestBase {
	private RepwdActivity a;
	private DataShared shared;

	@Before
	public void open() throws Exception {
		BackendStub.start();
		// The account's LoginID is what the screen later shows masked, keeping the first three and
		// last four digits.
		Staticc.account = new Account();
		Staticc.account.LoginID = "13800000002";
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		shared = new DataShared(set);
		// The stored value is the MD5 hash of the old password; a successful change replaces it
		// with the hash of the new one.
		shared.writeStr("KEY_Password", MD5.encrypt("abc123"));
		tap(set.findViewById(R.id.set_repwd_L));
		a = Robolectric.buildActivity(RepwdActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
	}

	private String commit(String old, String pwd, String confirm) throws Exception {
		type(a, R.id.repwd_old, old);
		type(a, R.id.repwd_new, pwd);
		type(a, R.id.repwd_confirm, confirm);
		return toastAfterClick(a.findViewById(R.id.repwd_commit));
	}

	@Test
	public void changesPasswordAndStoredOneFollows() throws Exception {
		assertEquals("138****0002", ((TextView) a.findViewById(R.id.repwd_tel_T)).getText().toString());
		assertEquals("修改成功", commit("abc123", "new789", "new789"));
		assertTrue(a.isFinishing());
		assertEquals(MD5.encrypt("new789"), shared.readStr("KEY_Password"));
		// Index 1 of the stub's Accounts is the account with this LoginID, and the stub now holds
		// the new hash as well.
		assertEquals(MD5.encrypt("new789"), BackendStub.data().getJSONArray("Accounts").getJSONObject(1).getString("Password"));
	}

	@Test
	public void fieldChecksAndWrongOldPassword() throws Exception {
		// The checks run from an empty old password, through a mismatch and a too-short password,
		// to the server's wrong-old-password reply; none of them changes the stored hash or closes
		// the screen.
		assertEquals("请输入旧密码", commit("", "new789", "new789"));
		assertEquals("密码不一致", commit("abc123", "new789", "new788"));
		assertEquals("密码需要为6~20位字母或数字", commit("abc123", "new78", "new78"));
		assertEquals("原密码错误", commit("abc12x", "new789", "new789"));
		assertFalse(a.isFinishing());
		assertEquals(MD5.encrypt("abc123"), shared.readStr("KEY_Password"));
	}
}
