/*
 * Exercises ServerRequestTask and HttpAsyncTask against BackendStub. The get helper runs a task
 * with a Bundle of query values and a path, waits for the listener's response, and requires
 * exactly one. The licence check answers State 3, and EldeDorInterface.init turns that into a
 * single false. A failing request hands null to onResult. Four tasks run in a row use fewer than
 * four distinct threads.
 */
package com.eldedor.n;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldedor.api.EldeDorInterface;
import com.welvator.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** J29: ServerRequestTask GETs the audio SDK's service API and hands the body to its listener; EldeDorInterface.init asks it. */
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
		waitFor(() -> !answers.isEmpty());
		// A task must call onResult once; a second call would show up as a second answer here.
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	@Test
	public void theLicenceServersRefusalReachesTheListener() throws Exception {
		Bundle params = new Bundle();
		// Name and Code are the values the VerifySDK call receives; with an empty Code the reply
		// carries State 3.
		params.putString("Name", "com.welvator.powergo");
		params.putString("Code", "");
		JSONObject reply = JSON.parseObject(get("VerifySDK", params));
		assertEquals(3, reply.getIntValue("State"));
	}

	@Test
	public void eldeDorInitAnswersFalseOnTheRefusal() throws Exception {
		final List<Boolean> answers = new ArrayList<>();
		EldeDorInterface.init(1, RuntimeEnvironment.getApplication(), answers::add);
		waitFor(() -> !answers.isEmpty());
		assertEquals(Collections.singletonList(false), answers);
	}

	@Test
	public void aFailedRequestHandsNull() throws Exception {
		// The listener receives onResult(null) rather than no call, since get waits for one answer
		// and returns it.
		assertNull(get("Verify SDK", null));
	}

	@Test
	public void tasksOneAfterAnotherShareThreads() throws Exception {
		// A concurrent set, because runInBackground adds to it from worker threads while the test
		// thread reads it.
		final Set<Thread> threads = ConcurrentHashMap.newKeySet();
		for (int i = 0; i < 4; i++) {
			HttpAsyncTask task = new HttpAsyncTask() {
				@Override
				protected Void runInBackground() {
					threads.add(Thread.currentThread());
					return null;
				}
			};
			task.executeTask();
			// Each task finishes before the next starts, so a shared executor can hand the same
			// idle thread to the next task.
			waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		}
		// a pool of its own per task would keep one more idle thread alive for each
		assertTrue(threads.size() < 4);
	}
}
