package com.eldedor.n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvator.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J29: ServerRequestTask GETs the audio SDK's service API and hands the body to its listener. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {
	@Before
	public void startBackend() throws Exception {
		BackendStub.start();
	}

	private String get(String path, Bundle params) throws InterruptedException {
		final List<String> answers = new ArrayList<>();
		new ServerRequestTask(RuntimeEnvironment.getApplication(), params, path, new ResponseListener() {
			@Override
			public void onResult(String response) {
				answers.add(response);
			}

			@Override
			public void onCancelled() {
			}
		}).executeTask();
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	@Test
	public void verifySdkAnswersTheAppsValue() throws Exception {
		Bundle params = new Bundle();
		params.putString("Name", "com.welvator.powergo");
		params.putString("Code", "welvator-test-appkey");
		JSONObject reply = JSON.parseObject(get("VerifySDK", params));
		assertEquals(1, reply.getIntValue("State"));
		assertEquals("365", reply.getString("Value"));
	}

	@Test
	public void aFailedRequestHandsNull() throws Exception {
		assertNull(get("Verify SDK", null));
	}
}
