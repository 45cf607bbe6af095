/*
 * Checks that ToneDecoderTask reaches FINISHED when the microphone refuses to start. BusyMic
 * replaces AudioRecord through Robolectric: a fixed minimum buffer size lets the recorder be
 * created, and startRecording throws as on a device.
 */
package com.eldedor.tone;

import static com.welvator.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The microphone's decoder task. */
@RunWith(RobolectricTestRunner.class)
public class ToneDecoderTaskTest {
	/** A microphone that will not record (busy, or not allowed): startRecording throws as a device's does. */
	@Implements(AudioRecord.class)
	public static class BusyMic {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// A positive size lets buffer setup succeed, so the failure comes only at
			// startRecording.
			return 4096;
		}

		@Implementation
		protected void startRecording() {
			throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
		}
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void aMicrophoneThatWillNotStartEndsTheTask() throws Exception {
		ToneDecoderTask task = new ToneDecoderTask(result -> {}, RuntimeEnvironment.getApplication());
		task.startRecording();
		// waitFor does not fail on its own; the assert after it catches a task that never
		// finishes.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}
}
