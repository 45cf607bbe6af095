/*
 * Builds one WAV file in the app cache per hex key, then plays any of them by index through one
 * reused MediaPlayer. prepareWavFiles must run first, because it records the activity whose cache
 * directory is used and refills the path list that playWavFile indexes. All state is static and
 * shared across callers.
 */
package com.eldedor.tone;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class WavSequencePlayer {
	private static short[] gapBuffer;
	private static short[] noteBuffer;
	private static int gapSize;
	private static int blockSize;
	private static float gapStep = 2.552544F;
	private static float[] toneTable = new float[12];
	private static Activity activity;
	private static MediaPlayer player;
	private static List<String> wavPaths;
	
	static {
		for (int i = 0; i < toneTable.length; i++) {
			toneTable[i] = (51 - i) * 0.049087387F;
		}
		gapSize = 176;
		blockSize = 256;
		gapBuffer = new short[gapSize];
		noteBuffer = new short[blockSize];
	}
	
	/**
	 * Returns false as soon as one file fails to write; files already written stay on disk, and
	 * their paths stay in wavPaths.
	 */
	public static boolean prepareWavFiles(final Activity activity, final List<String> keys) {
		WavSequencePlayer.activity = activity;
		wavPaths = new ArrayList<String>();
		// 需要根据字符串产生出不同长度的缓冲数组
		for (int i = 0; i < keys.size(); i++) {
			final String keyData = keys.get(i);
			int index = 0;
			
			// Room for 30 tail blocks is reserved but not filled here, so each file ends with 30 *
			// 256 samples of silence; key "12" gives 8624 samples.
			short[] submitBuffer = new short[
			    blockSize + gapSize + (keyData.length() * blockSize) + (30 * blockSize)];
			for (int k = 0; k <= 0; k++) {
				// 引导音
				SineGenerator.buildSineTable(blockSize);
				noteBuffer = SineGenerator.fillSine(noteBuffer, toneTable[10], blockSize);
				for (int j = 0; j < blockSize; j++) submitBuffer[index++] = noteBuffer[j];
			}
			
			// 间隔音
	    	SineGenerator.buildSineTable(gapSize);
	    	gapBuffer = SineGenerator.fillSine(gapBuffer, gapStep, gapSize);
			for (int j = 0; j < gapSize; j++) submitBuffer[index++] = gapBuffer[j];
			
			// 数据导入
			SineGenerator.buildSineTable(blockSize);
	    	for (int j = 0; j < keyData.length(); j++) {
	    		// Digits above b (11) index past the 12-entry table and throw, as does any non-hex
	    		// character, which aborts the whole call.
	    		final int digit = Integer.parseInt(
	    				String.valueOf(keyData.charAt(j)), 16);
				phaseStep = toneTable[digit];
				noteBuffer = SineGenerator.fillSine(noteBuffer, phaseStep, blockSize);
				for (int k = 0; k < blockSize; k++) submitBuffer[index++] = noteBuffer[k];
			}
	    	
			if (!writeWavFile(submitBuffer, i)) {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * Stops and resets any current playback so the same MediaPlayer can take a new source; a bad
	 * index, an unprepared list or any setup failure reports false to the listener.
	 */
	public static void playWavFile(final int index, final PlaybackListener listener) {
		if (player != null) {
			player.stop();
			player.reset();
		}
		try {
			if (player == null) player = new MediaPlayer();
			player.setDataSource(wavPaths.get(index));
			player.prepare();
			player.start();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer mp) {
					listener.onPlayComplete(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			listener.onPlayComplete(false);
		}
	}
	
	/**
	 * Adds the path to wavPaths before writing, so list positions match key positions, and returns
	 * false on any write error.
	 */
	private static boolean writeWavFile(short[] submitBuffer, final int index) {
		byte[] bytes = new byte[submitBuffer.length << 1];
		for (int i = 0; i < submitBuffer.length; i++) {
			bytes[i << 1] = (byte)submitBuffer[i]; // Low
			bytes[(i << 1) + 1] = (byte)(submitBuffer[i] >> 8); // High
		}
		
		String cacheDirPath = activity.getCacheDir().getAbsolutePath();
		// Named by the key's list position, e.g. 0key.wav for the first key; an existing file of
		// that name is replaced.
		String path = cacheDirPath + File.separator + index + "key.wav";
		wavPaths.add(path);
		File fileDest = new File(path);
		if (fileDest.exists())
			fileDest.delete();
		try (FileOutputStream fos = new FileOutputStream(fileDest)) {
			
			long audioLen  = bytes.length; // 有效声音数据长度
			// The RIFF size counts everything after its own field, which is 36 header bytes plus
			// the data, e.g. 17248 + 36 = 17284 for 8624 samples.
			long totalAudioLen = audioLen + 36;
	    	writeWavHeader(fos, audioLen, totalAudioLen, 44100, 1, 44100 * 2);
	    	
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			byte[] buffer = new byte[1024];  // buff: 每次从数据源读取的数据
			int read;
			while ((read = inputStream.read(buffer)) != -1) {  
				fos.write(buffer, 0, read);
			}
			inputStream.close(); 
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private static float phaseStep;
	
	
	// 44 字节的 WAV 头: RIFF, fmt (PCM 16 位), data; 数值均为小端
	private static void writeWavHeader(FileOutputStream out, long audioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
		// The field widths sum to 44 bytes; block align is 2 bytes per channel, and bits per
		// sample is fixed at 16.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt((int) totalDataLen).put("WAVEfmt ".getBytes());
		header.putInt(16).putShort((short) 1).putShort((short) channels).putInt((int) longSampleRate).putInt((int) byteRate);
		header.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) audioLen);
        out.write(header.array(), 0, 44);  
	}
		
}
