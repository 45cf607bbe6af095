/*
 * Drives BrateTixVersionInterface.work on LockStub locks. The work helper requires the immediate
 * return 0, then waits until the callback stores a result code and the BlueKey it passed. Type 1
 * writes software and hardware versions to the lock with the given mac. Types 2, 3 and 4 read the
 * hardware version, the software version and the lock's time from the strongest lock in range.
 * With no lock in range the answer is 0 with a null key, and a second call made before the first
 * completes returns 1.
 */
package com.bratetix.api;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.bratetix.bean.BlueKey;
import com.welvator.stub.LockStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27: BrateTixVersionInterface.work on the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrateTixVersionTest {
	/**
	 * Holds the last key the callback gave; it is not reset between calls, but the out-of-range
	 * case shows the callback itself hands null.
	 */
	private final BlueKey[] key = new BlueKey[1];
	private final int[] result = {-1};

	private void work(Activity activity, int type, String mac, String soft, String hard) throws InterruptedException {
		result[0] = -1;
		assertEquals(0, BrateTixVersionInterface.work(type, activity, mac, soft, hard, (r, k) -> {
			result[0] = r;
			key[0] = k;
		}));
		waitFor(() -> result[0] >= 0);
	}

	@Test
	public void type1SetsVersionsByMacAndTypes2To4ReadThemFromTheStrongestLock() throws Exception {
		BluePhone.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LockStub lock = new LockStub("AA:BB:CC:00:00:04", -40, "123", "abc1", "7").inRange();
		LockStub far = new LockStub("AA:BB:CC:00:00:05", -90, "123", "abc1", "7").inRange();
		// The mac names the stronger lock (-40 against -90); far keeping "S1.0" shows that only
		// the named lock changes.
		work(activity, 1, lock.mac, "S2.1", "H3.2");
		assertEquals(1, result[0]);
		assertEquals("S2.1 H3.2", lock.softVersionNO + " " + lock.hardVersionNO);
		assertEquals("S1.0", far.softVersionNO);

		work(activity, 2, null, null, null);
		assertEquals(lock.mac, key[0].mac);
		assertEquals("H3.2", key[0].hardVersionNO);
		work(activity, 3, null, null, null);
		assertEquals("S2.1", key[0].softVersionNO);
		work(activity, 4, null, null, null);
		assertEquals(lock.dateTime, key[0].systemTime);

		lock.outOfRange();
		far.outOfRange();
		work(activity, 2, null, null, null);
		assertEquals(0, result[0]);
		assertNull(key[0]);
	}

	@Test
	public void aSecondRunWhileTheServiceBindsIsBusy() throws Exception {
		BluePhone.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LockStub lock = new LockStub("AA:BB:CC:00:00:06", -40, "123", "abc1", "7").inRange();
		// The second call comes before the looper runs and returns 1, while the first still
		// completes with 1.
		assertEquals(0, BrateTixVersionInterface.work(2, activity, lock.mac, null, null, (r, k) -> result[0] = r));
		assertEquals(1, BrateTixVersionInterface.work(3, activity, lock.mac, null, null, (r, k) -> { }));
		waitFor(() -> result[0] >= 0);
		assertEquals(1, result[0]);
	}
}
