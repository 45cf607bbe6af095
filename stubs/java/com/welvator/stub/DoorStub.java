package com.welvator.stub;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the door of the audio-key SDK (com.eldedor), on Robolectric's audio shadows.
 * <p>
 * It hears what the app plays: 16-bit samples written to an AudioTrack (through {@link Speaker}, which the
 * test names in {@code @Config(shadows = DoorStub.Speaker.class)}: ShadowAudioTrack lets short writes go
 * unheard), and, after {@link #hearWavFilesIn}, WAV files played by MediaPlayer (it reads the file and
 * refuses anything but a 44.1 kHz mono 16-bit PCM WAV whose header matches its length).
 * Tone i turns (51 - i)·2π/128 radians a sample (bin 51 - i of a 128-point DFT). A key as played starts at
 * the first sample: lead tone 10 (256 samples), a gap at bin 52 (176), then one 256-sample tone per digit
 * (0-9, a, b), ended by any other sound or silence.
 * <p>
 * When it hears the key it expects it opens and answers "1" + its device number through the microphone source
 * that AudioRecord reads (44.1 kHz, in real time, silence while it says nothing): 400 samples of tone 0, one
 * 256-sample tone per digit (1-9 as tones 1-9, 0 as tone 11), then tone 10. A wrong key gets no answer.
 * In auto mode it sends "0" + its device number the same way every half second of silence until it has opened.
 */
public class DoorStub implements ShadowAudioRecord.AudioRecordSource {
	private static DoorStub door;

	private final String deviceId;
	private final String key;
	private final boolean auto;
	private final ArrayDeque<Short> mic = new ArrayDeque<>();
	private int quiet;
	/** Every key heard, in order. */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/** How many times it opened. */
	public volatile int opened;

	public DoorStub(String deviceId, String key, boolean auto) {
		this.deviceId = deviceId;
		this.key = key;
		this.auto = auto;
		door = this;
		ShadowAudioRecord.setSource(this);
	}

	/** AudioTrack whose 16-bit writes reach the door. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			if (door != null) {
				door.hear(Arrays.copyOfRange(data, offset, offset + size));
			}
			return size;
		}
	}

	/** Lets MediaPlayer play the WAV files in dir; the door hears each as it starts. */
	public void hearWavFilesIn(final File dir) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				for (File file : dir.listFiles()) {
					if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
						return wav(file);
					}
				}
				return null;
			}
		});
	}

	private ShadowMediaPlayer.MediaInfo wav(File file) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 44 || !"RIFF".equals(new String(bytes, 0, 4)) || b.getInt(4) != bytes.length - 8
				|| !"WAVEfmt ".equals(new String(bytes, 8, 8)) || b.getInt(16) != 16 || b.getShort(20) != 1
				|| b.getShort(22) != 1 || b.getInt(24) != 44100 || b.getInt(28) != 88200 || b.getShort(32) != 2
				|| b.getShort(34) != 16 || !"data".equals(new String(bytes, 36, 4)) || b.getInt(40) != bytes.length - 44) {
			return null;
		}
		final short[] pcm = new short[b.getInt(40) / 2];
		((ByteBuffer) b.position(44)).asShortBuffer().get(pcm);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(pcm.length * 1000 / 44100, 0);
		final boolean[] played = {false};
		info.scheduleEventAtOffset(1, (player, shadow) -> {
			// the shadow may run an event twice
			if (!played[0]) {
				played[0] = true;
				hear(pcm);
			}
		});
		return info;
	}

	void hear(short[] pcm) {
		if (pcm.length < 432 || bin(pcm, 64) != 41 || bin(pcm, 256 + 24) != 52) {
			return;
		}
		StringBuilder digits = new StringBuilder();
		for (int p = 432; p + 256 <= pcm.length; p += 256) {
			int bin = bin(pcm, p + 64);
			if (bin < 40 || bin > 51) {
				break;
			}
			digits.append(Integer.toHexString(51 - bin));
		}
		heard.add(digits.toString());
		if (digits.toString().equals(key)) {
			opened++;
			say("1" + deviceId);
		}
	}

	/** Strongest bin of a 128-point DFT of pcm[from..from+128), or -1 when quiet or not one tone. */
	private static int bin(short[] pcm, int from) {
		double energy = 0, best = 0;
		int bin = -1;
		for (int i = 0; i < 128; i++) {
			energy += (double) pcm[from + i] * pcm[from + i];
		}
		for (int k = 1; k < 64; k++) {
			double re = 0, im = 0;
			for (int i = 0; i < 128; i++) {
				re += pcm[from + i] * Math.cos(2 * Math.PI * k * i / 128);
				im += pcm[from + i] * Math.sin(2 * Math.PI * k * i / 128);
			}
			if (re * re + im * im > best) {
				best = re * re + im * im;
				bin = k;
			}
		}
		// a pure tone puts half of 128 x its energy in its bin
		return energy < 128 * 100.0 * 100 || best * 4 < energy * 128 ? -1 : bin;
	}

	private void say(String digits) {
		synchronized (mic) {
			tone(0, 400);
			for (char c : digits.toCharArray()) {
				tone(c == '0' ? 11 : c - '0', 256);
			}
			tone(10, 256);
		}
	}

	private void tone(int index, int length) {
		for (int i = 0; i < length; i++) {
			mic.add((short) (12000 * Math.sin((51 - index) * 2 * Math.PI / 128 * i)));
		}
	}

	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
		try {
			Thread.sleep(size * 1000L / 44100);
		} catch (InterruptedException e) {
			return 0;
		}
		synchronized (mic) {
			if (auto && opened == 0 && mic.isEmpty() && (quiet += size) >= 22050) {
				quiet = 0;
				say("0" + deviceId);
			}
			for (int i = 0; i < size; i++) {
				buffer[offset + i] = mic.isEmpty() ? 0 : mic.poll();
			}
		}
		return size;
	}
}
