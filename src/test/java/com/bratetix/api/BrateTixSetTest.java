/*
 * Exercises BrateTixSetInterface.set on LockStub locks in range of the device that BluePhone
 * prepares. The set helper requires the call's immediate return to be 0, then polls until the
 * callback writes a result code. Type 1 with no device writes a new company code and password to
 * the strongest lock. Type 2 writes a code to the given device. A wrong password gets 0 and leaves
 * the lock unchanged. Each precondition failure returns its own code from the call itself.
 */
package com.bratetix.api;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.bratetix.bean.BeanToSet;
import com.bratetix.bean.Devicee;
import com.welvator.stub.LockStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26: BrateTixSetInterface.set on the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrateTixSetTest {
	private Activity activity;
	/**
	 * A one-element array lets the callback lambda store its result; -1 means no answer yet, since
	 * waitFor stops at any code of 0 or more.
	 */
	private final int[] result = {-1};
	private final BlueCallback callback = (r, key) -> result[0] = r;

	@Before
	public void setUp() {
		BluePhone.setUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private int set(Devicee device, BeanToSet bean, int type) throws InterruptedException {
		// Reset before each call; otherwise the previous call's answer would end waitFor at once.
		result[0] = -1;
		assertEquals(0, BrateTixSetInterface.set(activity, callback, device, bean, type));
		waitFor(() -> result[0] >= 0);
		return result[0];
	}

	private static BeanToSet bean(String companyCode, String bluePwd) {
		BeanToSet bean = new BeanToSet();
		bean.companyCode = companyCode;
		bean.bluePwd = bluePwd;
		return bean;
	}

	@Test
	public void type1SetsPasswordOnTheStrongestLockAndType2TheCodeOnTheGivenOne() throws Exception {
		// A signal of -50 is stronger than -80, so type 1 with a null device must pick this lock
		// and leave the far one untouched.
		LockStub near = new LockStub("AA:BB:CC:00:00:01", -50, "123", "abc1", "7").inRange();
		LockStub far = new LockStub("AA:BB:CC:00:00:02", -80, "123", "abc1", "7").inRange();
		BeanToSet pwd = bean("123", "abc1");
		pwd.newCompanyCode = "456";
		pwd.newBluePwd = "Pw9";
		assertEquals(1, set(null, pwd, 1));
		assertEquals("456 Pw9", near.companyCode + " " + near.bluePwd);
		assertEquals("123 abc1", far.companyCode + " " + far.bluePwd);

		BeanToSet code = bean("123", "abc1");
		code.code = "778";
		// Passing the far lock's mac shows that type 2 follows the given device rather than signal
		// strength.
		assertEquals(1, set(new Devicee(far.mac, 0), code, 2));
		assertEquals("778", far.code);
		assertEquals("7", near.code);
	}

	@Test
	public void wrongPasswordIsRefusedAndPreconditionsAnswerTheirCodes() throws Exception {
		LockStub lock = new LockStub("AA:BB:CC:00:00:03", -50, "123", "abc1", "7").inRange();
		BeanToSet code = bean("123", "wrong");
		code.code = "778";
		// Result 0 is the refusal: the lock still received the command but kept its code "7".
		assertEquals(0, set(null, code, 2));
		assertEquals("[KDB;SetCode;123;wrong;(3:778);End]", lock.commands.get(0));
		assertEquals("7", lock.code);

		// Each line breaks one precondition: null activity gives 3, null callback 6, null bean 12,
		// no BLE feature 9, adapter off 10.
		assertEquals(3, BrateTixSetInterface.set(null, callback, null, code, 2));
		assertEquals(6, BrateTixSetInterface.set(activity, null, null, code, 2));
		assertEquals(12, BrateTixSetInterface.set(activity, callback, null, null, 2));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(9, BrateTixSetInterface.set(activity, callback, null, code, 2));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(10, BrateTixSetInterface.set(activity, callback, null, code, 2));
		// With the busy flag set the call returns 1, even though the adapter is still off.
		BrateTix.working = true;
		assertEquals(1, BrateTixSetInterface.set(activity, callback, null, code, 2));
	}
}
