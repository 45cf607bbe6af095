/*
 * Runs twenty NetParallelTasks one after another, each until FINISHED, and checks the live thread
 * count grew by at most ten. Tasks therefore reuse an executor's threads instead of each leaving
 * one behind.
 */
package com.bratetix.n;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every network task runs on NetParallelTask's executor. */
@RunWith(RobolectricTestRunner.class)
public class NetParallelTaskTest {
	@Test
	public void tasksDoNotLeaveAThreadEach() throws Exception {
		int before = Thread.activeCount();
		for (int i = 0; i < 20; i++) {
			NetParallelTask task = new NetParallelTask();
			task.execute();
			waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		}
		assertTrue(Thread.activeCount() - before <= 10);
	}
}
