/*
 * Tests the settings screen against the stub backend: the version label, the update check for both
 * the current and a newer server version, and logout. Logout is checked end to end. The confirm
 * dialog's positive button must clear the three stored login keys and the static account, start
 * LoginActivity and finish settings. A failed connection during the update check shows a
 * network-error toast.
 */
package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.bratetix.u.DataShared;
import com.welvator.AppTestBase;
import com.welvator.bean.Account;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.util.Staticc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J19: the settings screen: version, update check, logout. */
public class SetActivityTest extends AppTestBase {
	private SetActivity set;

	@Before
	public void open() throws Exception {
		BackendStub.start();
		set = Robolectric.setupActivity(SetActivity.class);
	}

	@Test
	public void showsVersionChecksUpdateAndLogsOut() throws Exception {
		assertEquals("版本：1.0.0", ((TextView) set.findViewById(R.id.set_version_T)).getText().toString());
		assertEquals("已经是最新版本了", toastAfterClick(set.findViewById(R.id.set_update_L)));

		DataShared shared = new DataShared(set);
		// Fills the three login keys that logout should clear, and sets Staticc.account so that
		// its reset to null can be observed.
		shared.writeStr("KEY_LoginID", "13800000002");
		shared.writeStr("KEY_Password", "e9a5b934db6905019371cfe0d9a9ede8");
		shared.writeStr("KEY_Account", "{\"LoginID\":\"13800000002\"}");
		Staticc.account = new Account();
		tap(set.findViewById(R.id.set_logout_Btn));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the dialog button runs before the checks.
		ShadowLooper.idleMainLooper();
		// Concatenating the three reads checks that all of them are empty in a single assertion.
		assertEquals("", shared.readStr("KEY_LoginID") + shared.readStr("KEY_Password") + shared.readStr("KEY_Account"));
		assertNull(Staticc.account);
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertTrue(set.isFinishing());
	}

	@Test
	public void newerVersionOffersDownloadAndFailedNetworkSaysSo() throws Exception {
		// Raising the stub's VersionCode to 2 makes the check report a newer version; the dialog
		// appears asynchronously, hence the wait.
		BackendStub.data().getJSONObject("Versions").getJSONObject("1").put("VersionCode", 2);
		tap(set.findViewById(R.id.set_update_L));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：1.0", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the update starts an ACTION_VIEW intent whose data is the package download
		// link.
		Intent download = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://server.welvator.example/Download/powergo.apk", download.getDataString());

		String server = NetConst.ServerIP;
		// ServerIP is static, so it is restored in finally, even if the assertion fails.
		NetConst.ServerIP = "http://127.0.0.1:9";
		try {
			assertEquals("网络错误", toastAfterClick(set.findViewById(R.id.set_update_L)));
		} finally {
			NetConst.ServerIP = server;
		}
	}
}
