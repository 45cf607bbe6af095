package com.eldedor.tone;

import static org.junit.Assert.assertEquals;

import com.welvator.stub.DoorStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TonePlayer plays a key once per startPlayback (on the door stand-in's speaker, which takes every sample written). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoorStub.Speaker.class)
public class TonePlayerTest {
	@Test
	public void playingAgainAfterTheTrackIsReleasedPlaysNothing() {
		List<String> results = new ArrayList<>();
		TonePlayer player = new TonePlayer();
		player.startPlayback("3a91b04", results::add);
		player.playMessage();
		player.playMessage();
		assertEquals(Arrays.asList("stopplay", ""), results);
	}
}
