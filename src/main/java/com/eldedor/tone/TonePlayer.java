/*
 * Encodes a hexadecimal message as a run of 16-bit mono sine blocks at 44100 Hz and streams it
 * through an AudioTrack. startPlayback must run first: it stores the listener, replaces any
 * previous track and opens a new one for a non-empty message. playMessage then builds the whole
 * sample buffer, writes it and releases the track. Each block's pitch comes from a 12-entry
 * phase-step table indexed by digit.
 */
package com.eldedor.tone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class TonePlayer {
	
	private static int SAMPLE_RATE = 44100;
	
	private static float freq = 100;
	private int blockSize;
	private int gapSize;
	
	/**
	 * Static, so all instances share it; entry i is (51 - i) times one constant, so digit 0 gets
	 * the largest phase step and digit 11 the smallest.
	 */
	private static float[] toneTable;
	private static float gapStep;
	private float phaseStep;
	private float level;
	private int sampleCount;
	
	private static int CHANNEL_DEFAULT = 1;
	private static int CHANNEL_MONO = 2;
	private static int CHANNEL_STEREO = 3;

	// Output audio
    private ToneDecoderTask.ResultListener listener;
    private AudioTrack audioTrack;
	private String text;
	private String playingText = "";
	
	private boolean isTrackReady = false;
	
	private void initTables() {
		toneTable = new float[12];
		for (int i = 0; i < toneTable.length; i++) {
			toneTable[i] = (51 - i) * 0.049087387F;
		}
		blockSize = 256;
		gapSize = 176;
		gapStep = 2.552544F;
		noteBuffer = new short[blockSize];
		gapBuffer = new short[gapSize];
	}
	
	private short[] gapBuffer;
	private short[] noteBuffer;
	private short[] submitBuffer;
	private boolean play = false;
	private String message = "";
	
	/**
	 * Because the listener is assigned before releaseTrack, the previous track's stopplay notice
	 * reaches the new listener.
	 */
	public final void startPlayback(String msg, ToneDecoderTask.ResultListener listener) {
		this.listener = listener;
		releaseTrack();
		
		// An empty message opens no track and leaves isTrackReady false, so a following
		// playMessage just reports an empty result.
		if (msg.length() > 0) {
			initTables();
			play = true;
			message = msg;
			
			{
				// 以下为使用AudioTrack播放
				// 设置 MODE_STREAM 对于长音频
				final int streamType = AudioManager.STREAM_MUSIC;
				final int sampleRate = SAMPLE_RATE;
				final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				final int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate,
						channelConfig, audioFormat) << 1;
				final int mode = AudioTrack.MODE_STREAM;
				audioTrack = new AudioTrack(streamType, sampleRate, channelConfig,
						audioFormat, bufferSizeInBytes, mode);
				if (audioTrack != null) {
					try {
						audioTrack.play();
						isTrackReady = true;
					} catch (Exception e) {
						isTrackReady = false;
						return;
					}
				}
			}
		}
	}
	
	public final void playMessage() {
		if (message.length() <= 0 || !isTrackReady) {
			listener.onResult("");
			return;
		}

		int i = 0;
		int submitBufferSize = 0;
		submitBufferSize += blockSize;
		submitBufferSize += gapSize;
		// Sized for the lead block, the gap, one block per character and 30 tail blocks; message
		// "1a" gives 256 + 176 + 512 + 7680 = 8624 samples.
		submitBufferSize += (message.length() * blockSize);
		submitBufferSize += (30 * blockSize);
		short[] submitBuffer = new short[submitBufferSize];
		int index = 0;
		
		playingText = message;
		for (int k = 0; k <= 0; k++) {
			// 引导音
        	SineGenerator.buildSineTable(blockSize);
        	phaseStep = toneTable[10];
        	noteBuffer = SineGenerator.fillSine(noteBuffer, phaseStep, blockSize);
			for (i = 0; i < blockSize; i++) {
				submitBuffer[index++] = noteBuffer[i];
			}
		}
        		
		// 间隔音
    	phaseStep = gapStep;
    	// The table is rebuilt to gapSize here and back to blockSize before the data, because
    	// fillSine reads one table entry per sample and each part needs its own envelope length.
    	SineGenerator.buildSineTable(gapSize);
    	gapBuffer = SineGenerator.fillSine(gapBuffer, phaseStep, gapSize);
		for (i = 0; i < gapSize; i++) {
			submitBuffer[index++] = gapBuffer[i];
		}
		
		// 数据导入
		SineGenerator.buildSineTable(blockSize);
		for (i = 0; i < playingText.length(); i++) {
			// Once requestStop clears play, the remaining characters are skipped and index stops
			// advancing; the tail then follows the last encoded digit, and the unused end of
			// submitBuffer stays zero, which is silence.
			if (audioTrack != null && play) {
				final char character = playingText.charAt(i);
				// Each character is parsed as base 16; a non-hex character throws
				// NumberFormatException, and c to f give 12 to 15, past the 12-entry table, which
				// throws ArrayIndexOutOfBoundsException.
				final int digit = Integer.parseInt(String.valueOf(character), 16);
				phaseStep = toneTable[digit];
				noteBuffer = SineGenerator.fillSine(noteBuffer, phaseStep, blockSize);
				for (int j = 0; j < blockSize; j++) {
					submitBuffer[index++] = noteBuffer[j];
				}
			}
		}

    	// 尾音
    	noteBuffer = SineGenerator.fillSine(noteBuffer, RawNumTone.tailStep, blockSize);
    	for (int k = 0; k < 30; k++) {
    		for (i = 0; i < blockSize; i++) {
    			submitBuffer[index++] = noteBuffer[i];
    		}
    	}

    	// 写入到 audio track
    	synchronized (audioTrack) {
    		int offset = 0;
    		int written;
    		while (offset < submitBufferSize && (written = audioTrack.write(submitBuffer, offset, submitBufferSize - offset)) > 0)
    			offset += written;
		}
		releaseTrack();
	}
	
	/**
	 * Writes one text line per sample to MyWav.txt under external storage, holding its index, its
	 * zero-padded four-digit hex and its decimal value run together.
	 */
	private void dumpSamples(short[] samples) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = new byte[samples.length << 1];
		for (int i = 0; i < samples.length; i++) {
			// Each sample becomes two bytes, low then high; -2 (0xfffe) becomes 0xfe then 0xff.
			bytes[i << 1] = (byte)samples[i]; // Low
			bytes[(i << 1) + 1] = (byte)(samples[i] >> 8); // High
			String s = Integer.toHexString(samples[i] & 0xffff);
			while (s.length() < 4)
				s = "0" + s;
			sb.append(i + "" + s + "" + samples[i] + "" + "\n");
		}

		// Output to local files
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath(); //获取外部存储目录
		String fileName = path  + "/MyWav.txt";
		File fileDest = new File(fileName);
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(fileDest));
			ps.println(sb.toString()); // 往文件里写入字符串
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Write wav file
		// system has SD card
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )  
		{		
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath(); //获取外部存储目录
			String wavFileName = sdPath + "/MyWav.wav";
			
			File file=new File(wavFileName);  
			if(file.exists())
				file.delete();
			try {
				FileOutputStream fos=new FileOutputStream(file); 
				byte[] header = {};
				fos.write(header, 0, 44);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				byte[] buffer = new byte[1024];  // buff: 每次从数据源读取的数据
				while (inputStream.read(buffer) != -1) {  
					fos.write(buffer);
				}                      
				inputStream.close(); 
				fos.close();
				return;
			}
			catch (Exception e) {
				new StringBuilder("=").append(e.getMessage());
			}
		}
	}
	
	/**
	 * Writes each byte as a signed decimal on its own CRLF-terminated line to MyWav_data.txt;
	 * writeHeaderDump does the same into MyWav_header.txt.
	 */
	private static void writeDataDump(byte[] bytes) {
		// Output to local files
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath(); //获取外部存储目录
		String fileName = path  + "/MyWav_data.txt";
		File fileDest = new File(fileName);
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(fileDest));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(bytes[i] + "\r\n");
			}
			ps.println(sb.toString()); // 往文件里写入字符串
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private static void writeHeaderDump(byte[] bytes) {
		// Output to local files
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath(); //获取外部存储目录
		String fileName = path  + "/MyWav_header.txt";
		File fileDest = new File(fileName);
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(fileDest));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(bytes[i] + "\r\n");
			}
			ps.println(sb.toString()); // 往文件里写入字符串
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private static void writeWavHeader(FileOutputStream out, long audioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        out.write(new byte[]{}, 0, 44);  
	}
	
	
	public final void requestStop() {
		play = false;
	}
	
	/**
	 * Does nothing when no track is open; otherwise it stops and frees the track, marks the player
	 * not ready and sends stopplay to the listener, so the listener must already be set.
	 */
	private void releaseTrack() {
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			isTrackReady = false;
			listener.onResult("stopplay");
		}
	}

}
