package com.welvator;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.bratetix.u.DataShared;
import com.eldedor.api.EldeDorInterface;
import com.welvator.db.MyDB;
import com.welvator.net.NetConst;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Robolectric keeps statics between tests: point xUtils at this test's Application and forget the last login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void resetStatics() {
		ReflectionHelpers.setStaticField(x.Ext.class, "app", RuntimeEnvironment.getApplication());
		Staticc.account = null;
		Staticc.companyInfo = null;
		// xUtils' @Event drops a click within 300 ms of the last one, in any earlier test too
		clearClickGuard();
	}

	@After
	public void closeDb() throws Exception {
		// replies still on their way land in this test, not in the next one's
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		// the open page keeps the microphone's decoder running until it pauses
		EldeDorInterface.stopRecord();
		if (MyDB.db != null)
			MyDB.db.close();
		MyDB.db = null;
	}

	/** Keeps a login as the app does after logging in (password abc123): the account the stand-in answers, and the company chosen (null: the first). */
	public static DataShared storeLogin(String loginId, String appKey) throws Exception {
		String login = new String(new URL(NetConst.ServerIP + "/UserService/http/AppLogin/" + loginId + "/"
				+ MD5.encrypt("abc123")).openStream().readAllBytes(), StandardCharsets.UTF_8);
		DataShared shared = new DataShared(RuntimeEnvironment.getApplication());
		shared.writeStr("KEY_Account", JSON.parseObject(login).getString("Value"));
		if (appKey != null)
			shared.writeStr("KEY_Appkey", appKey);
		return shared;
	}

	/** Runs the main looper (and its clock) until done holds: the app waits on the backend stand-in's answers. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void clearClickGuard() {
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTestBase.class.getClassLoader(),
				"org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime", 0L);
	}

	/** Clicks as a user does, one tap at a time: xUtils' @Event handlers drop a click within 300 ms (real time) of the last. */
	public static void tap(View view) throws Exception {
		clearClickGuard();
		view.performClick();
	}

	/** Taps the view and returns the text of the toast that follows (null if none does). */
	public static String toastAfterClick(View view) throws Exception {
		int shown = ShadowToast.shownToastCount();
		tap(view);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}
}
