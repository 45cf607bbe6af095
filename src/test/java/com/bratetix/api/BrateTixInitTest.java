/*
 * Checks that BrateTixInterface.init, with a licence stored, contacts BackendStub and gets a
 * refusal. The refusal resets both stored licence values to -1, and the callback receives exactly
 * one answer, equal to what isSdkUsable reports afterwards.
 */
package com.bratetix.api;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bratetix.u.DataShared;
import com.welvator.stub.BackendStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: BrateTixInterface.init asks VerifySDK; the licence server's refusal removes the stored licence. */
@RunWith(RobolectricTestRunner.class)
public class BrateTixInitTest {
	@Test
	public void refusalRemovesTheStoredLicenceAndTheCallbackAnswersIsSdkUsable() throws Exception {
		BackendStub.start();
		Context context = RuntimeEnvironment.getApplication();
		DataShared shared = new DataShared(context);
		// Stores a licence that looks current: a start time of now and a count of 365. Any -1 read
		// later can then come only from the refusal.
		shared.writeLong("WELVATOR_BLUE_APPKEY1", System.currentTimeMillis());
		shared.writeInt("WELVATOR_BLUE_APPKEY2", 365);
		List<Boolean> answers = new ArrayList<>();
		BrateTixInterface.init(context, answers::add);
		// waitFor gives up silently once its polls run out, so a licence that is never removed
		// fails at the asserts below.
		waitFor(() -> shared.readLong("WELVATOR_BLUE_APPKEY1") == -1);
		assertEquals(-1, shared.readLong("WELVATOR_BLUE_APPKEY1"));
		assertEquals(-1, shared.readInt("WELVATOR_BLUE_APPKEY2"));
		assertEquals(Collections.singletonList(BrateTix.isSdkUsable(context)), answers);
	}
}
