/*
 * Reads 16-bit mono microphone audio at 44100 Hz on an AsyncTask, cuts it into frames whose length
 * hopStep sets, and passes each frame to MyJNI's fft. A coarse stage of 32-sample frames waits for
 * five straight results of 1, and then a fine stage of 256-sample frames treats each result as a
 * tone index. Tone 0 opens a message and tone 10 reports the collected text. After
 * notifyDone(true), frames are 1024 samples long and five straight hits report an empty result
 * instead.
 */
package com.eldedor.tone;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.eldedor.jni.MyJNI;

public final class ToneDecoderTask extends AsyncTask<Void, Integer, Void> {
	
	// 音频获取源
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private static int sampleRate = 44100;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize = 0;
	
	private FinishedListener stopListener;
	private ResultListener resultListener;
	
    private Context appContext;
    private boolean recording = false; //记录录音状态
    private AudioRecord recorder;
    private String tag = "RecordTask";

	public interface ResultListener {
		public void onResult(String result);
	}
	
	public interface FinishedListener {
		public void onFinished();
	}
	
	/**
	 * Volatile because requestStop may write it from another thread while recordLoop polls it on
	 * the background thread.
	 */
	private volatile boolean isRunning = false;
    
    private Boolean isDone = false;
    
	/**
	 * recordLoop holds this same lock while it analyses a frame, so the switch to 1024-sample
	 * frames lands between frames rather than during one.
	 */
	public final void notifyDone(boolean done) {
		isDone = done;
    	synchronized (this) {
			if (isDone) {
				hopStep = 1024;
			}
		}
	}
	
    public ToneDecoderTask(ResultListener listener, Context context) {
    	isRunning = true;
    	resultListener = listener;
    	hopStep = 32;
	}

	@Override
    protected final void onPreExecute() {
    }
	
    /**
     * 该方法并不运行在UI线程当中
     */
    @Override
    protected final Void doInBackground(Void... params) {
        return recordLoop();
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
    	try {
        	if (null != recorder) {
                if (recording) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
            }
		} catch (Exception e) {
		}
    }
    
	/**
	 * On API levels above 10, the thread-pool executor lets this task run alongside other
	 * AsyncTasks instead of queuing on the default serial executor.
	 */
	public final void startRecording() {
        if(Build.VERSION.SDK_INT > 10){
			// 线程池
			super.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
		else{
			super.execute();
		}
	}
	
    private void initRecorder(){
    	recording = false;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat);
        recorder = new AudioRecord(audioSource,sampleRate,channelConfig,audioFormat,bufferSize);
        // A failed start releases and nulls the recorder, and recordLoop checks for that to end at
        // once; recording only turns true after a successful start.
        try {
			recorder.startRecording();
	        recording = true;
	        Log.e(tag,"录音初始化成功。");
        } catch (Exception e) {
        	 Log.e(tag,"");
        	 recorder.release();
        	 recorder = null;
		}
	}
    
    public final void requestStop() {
    	isRunning = false;
    }
    
    private void releaseRecorder(){
    	try {
	        if (null != recorder) {
	            if (recording) {
	                recorder.stop();
	                recorder.release();
	                recorder = null;
	            }
	        }
    	} catch (Exception e) {
		}
    }
    
    private void closeRecorder(){
    	try {
	        if (null != recorder) {
	            if (recording) {
	                recorder.stop();
	                recorder.release();
	                recorder = null;
	            }
	        }
    	} catch (Exception e) {
		}
    }
    
    private MyJNI jni = new MyJNI();
    
    private static short[] frame = new short[1024];
    /**
     * Static, so every instance shares the current frame length: the constructor and resetDecoding
     * set it to 32, the fine stage to 256, and end-tone mode to 1024.
     */
    private static int hopStep = 1024;
    private long[] peakIndexes = new long[9];
    
    private String text = "";
    private String code;
	
    private Void recordLoop() {
    	initRecorder();
    	if (recorder == null) {
    		return null;
    	}
    	short[] audioData = new short[bufferSize];
		int count = 0;
		while (isRunning) {    		
			// Only ERROR_INVALID_OPERATION ends the task; other negative codes just skip the inner
			// loop, because i < result fails at once.
			int bufferReadResult = recorder.read(audioData, 0, bufferSize);
			if (AudioRecord.ERROR_INVALID_OPERATION == bufferReadResult) {
				return null;
			}
			for (int i = 0; i < bufferReadResult; i++) {	
				if (count < hopStep) {
					frame[count++] = audioData[i];
				} else {
					// With hopStep 32, samples 0..31 fill the frame, and the 33rd triggers
					// analysis and becomes frame[0] of the next one, so frames never overlap.
					synchronized (this) {
						if (isDone) {
							hopStep = 1024;
							jni.a(1024, 128, 151, 1, 0xae);
							if (jni.fft(frame, peakIndexes) == 1) {
								// The post-increment compares the old count, so the report fires
								// on the fifth straight hit: old values 0 to 3 fail and 4 passes.
								if (endToneFrames++ > 3) {
									endToneFrames = 0;
									resultListener.onResult("");
									resetDecoding();
								}
							} else {
								endToneFrames = 0;
							}
						} else {
							decodeFrame();
						}
					}
					// 当前采样点作为下一帧的第1个采样点
					count = 0;
					frame[count++] = audioData[i];
				}
			}
		}
        return null;
    }

	// 检测结束音
	private void checkFinished() {
		hopStep = 1024;
		jni.a(1024, 128, 151, 1, 0xae);
		if (jni.fft(frame, peakIndexes) == 1) {
			if (endToneFrames++ > 3) {
				endToneFrames = 0;
				resultListener.onResult("");
				resetDecoding();
			}
			if (stopListener != null) {
				return;
			}
		} else {
			endToneFrames = 0;
		}
	}
    
	private int endToneFrames = 0;
	private boolean findHead = false;
	
	private int toneIndex; // 找到的音号
	private int preciseCount = 0; // 达到几次检查次数
	private boolean isFine = false;
	
	/**
	 * In the coarse stage a result of 1 counts as a hit and any other result zeroes the streak; in
	 * the fine stage the result itself is the tone index.
	 */
	private void decodeFrame() {
		// 粗匹配
		if (!isFine) {
			hopStep = 32;
			jni.a(hopStep, 40, 51, 1, 13);
			
			if (jni.fft(frame, peakIndexes) == 1) {
				preciseCount++;
				if (preciseCount == 5) {
					isFine = true;
					hopStep = 256;
					preciseCount = 0;
				}
			} else {
				preciseCount = 0;
			}
		} else { // 精匹配
			hopStep = 256;
			jni.a(hopStep >> 1, 40, 51, 0, 13);
			
			short[] centerFrame = new short[hopStep >> 1];
			// For hopStep 256 this copies frame[64..191] into centerFrame[0..127], dropping the
			// first and last 64 samples.
			for (int i = hopStep >> 2; i < (hopStep >> 2) + (hopStep >> 1); i++) {
				centerFrame[i - (hopStep >> 2)] = frame[i];
			}
			toneIndex = jni.fft(centerFrame, peakIndexes);
			// Until a tone 0 arrives, any other index discards the attempt and drops back to the
			// coarse stage.
			if (!findHead) {
				if (toneIndex == 0) {
					findHead = true;
				} else {
					resetDecoding();
				}
			} else if (findHead) {
				if (toneIndex >= 0 && toneIndex <= 12) {
					// Index 10 reports the text and resets; other indices from 0 to 12 append
					// RawNumTone.interval at that index, and anything else resets.
					if (toneIndex == 0xa) {
						resultListener.onResult(text);
						resetDecoding();
						return;
					}
					if (toneIndex <= 12) {
						text += RawNumTone.interval[toneIndex];
					}
				} else {
					resetDecoding();
				}
			}
		}
		return;
	}
	
	private void decodeByJNI(int index) {
		toneIndex = index;
		if (!findHead) {
			if (index == 0) {
				findHead = true;
			} else {
				resetDecoding();
			}
		} else if (findHead) {
			if (index >= 0 && index <= 12) {
				if (index == 0xa) {
					resultListener.onResult(text);
					resetDecoding();
					return;
				}
				if (index <= 12) {
					text += RawNumTone.interval[toneIndex];
				}
			} else {
				resetDecoding();
			}
		}
	}

	/**
	 * Returns to the coarse stage with 32-sample frames and clears the partial text; preciseCount
	 * and endToneFrames keep their values.
	 */
	private void resetDecoding() {
		isFine = false;
		findHead = false;
		hopStep = 32;
		text = "";
	}
    
	private void setStopListener(FinishedListener listener) {
        this.stopListener = listener;
	}
}
