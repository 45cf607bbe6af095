package com.welvator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bratetix.u.DataShared;
import com.welvator.AppTestBase;
import com.welvator.stub.BackendStub;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/** J2: auto-login at start against the backend stand-in. */
public class LaunchActivityTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        BackendStub.start();
    }

    /** Starts the launcher (agreement already accepted) with a stored login; returns the screen it goes to. */
    private String launch(String loginId, String pwd) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("PowerGo", 0).edit().putBoolean("isFirstOpen", false).commit();
        DataShared shared = new DataShared(app);
        shared.writeStr("KEY_LoginID", loginId);
        shared.writeStr("KEY_Password", MD5.encrypt(pwd));
        // an account kept from an earlier login: without an answer from the server the app would go on to the main screen
        shared.writeStr("KEY_Account", "{\"LoginID\":\"" + loginId + "\"}");
        Staticc.account = null;
        ShadowActivity launch = shadowOf(Robolectric.setupActivity(LaunchActivity.class));
        waitFor(() -> launch.peekNextStartedActivity() != null);
        Intent next = launch.getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void storedLoginLandsOnMainScreen() throws Exception {
        assertEquals(MainActivityNew.class.getName(), launch("13800000002", "abc123"));
        assertEquals("李四", Staticc.account.NikeyName);
    }

    @Test
    public void refusedLoginLandsOnLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch("13800000002", "wrong1"));
    }
}
