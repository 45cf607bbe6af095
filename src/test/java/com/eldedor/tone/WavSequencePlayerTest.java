/*
 * Checks WavSequencePlayer against a DoorStub that hears WAV files in the activity's cache
 * directory. prepareWavFiles writes one file per key in list order. playWavFile plays the file at
 * an index and reports true or false to the callback. A valid sequence reaches the door in order
 * and opens it once. A file with one extra trailing byte reports false, and nothing is heard.
 */
package com.eldedor.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welvator.stub.DoorStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J28: WavSequencePlayer writes a playable WAV per key and plays it. */
@RunWith(RobolectricTestRunner.class)
public class WavSequencePlayerTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final DoorStub door = new DoorStub("201", "3a91b04", false);
	private final List<Boolean> done = new ArrayList<>();

	private void play(int num) {
		WavSequencePlayer.playWavFile(num, done::add);
		// Advances the main looper's clock one second, so callbacks posted during playback run
		// before the next call or the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void eachKeyIsWrittenAndPlayedToTheDoor() {
		door.hearWavFilesIn(activity.getCacheDir());
		assertTrue(WavSequencePlayer.prepareWavFiles(activity, Arrays.asList("0123456789ab", "3a91b04")));
		play(0);
		play(1);
		assertEquals(Arrays.asList(true, true), done);
		assertEquals(Arrays.asList("0123456789ab", "3a91b04"), door.heard);
		assertEquals(1, door.opened);
	}

	@Test
	public void aFileThatIsNoWavFailsToPlay() throws Exception {
		door.hearWavFilesIn(activity.getCacheDir());
		assertTrue(WavSequencePlayer.prepareWavFiles(activity, Arrays.asList("3a91b04")));
		// Appending a single byte to the first key's file, at index 0, makes it fail to play as a
		// WAV.
		try (FileOutputStream out = new FileOutputStream(activity.getCacheDir() + "/0key.wav", true)) {
			out.write(0);
		}
		play(0);
		assertEquals(Arrays.asList(false), done);
		assertEquals(0, door.heard.size());
	}
}
