package com.bratetix.api;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratetix.u.DataShared;
import com.welvator.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: BrateTixInterface.init asks VerifySDK and keeps the licence the reply gives. */
@RunWith(RobolectricTestRunner.class)
public class BrateTixInitTest {
	@Test
	public void stateOneStoresTheLicenceAndStateThreeRemovesIt() throws Exception {
		BackendStub.start();
		Context context = RuntimeEnvironment.getApplication();
		DataShared shared = new DataShared(context);
		long before = System.currentTimeMillis();
		boolean[] usable = {false};
		BrateTixInterface.init(context, ok -> usable[0] = ok);
		waitFor(() -> shared.readInt("WELVATOR_BLUE_APPKEY2") != -1);
		assertTrue(usable[0]);
		assertEquals(365, shared.readInt("WELVATOR_BLUE_APPKEY2"));
		assertTrue(shared.readLong("WELVATOR_BLUE_APPKEY1") >= before);

		BackendStub.data().getJSONArray("SdkApps").clear();
		BrateTixInterface.init(context, null);
		waitFor(() -> shared.readLong("WELVATOR_BLUE_APPKEY1") == -1);
		assertEquals(-1, shared.readInt("WELVATOR_BLUE_APPKEY2"));
	}
}
