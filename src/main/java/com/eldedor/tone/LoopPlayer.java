/*
 * Calls start on the held MediaPlayer once per second for as long as the looping flag is true;
 * stopLoop clears that flag, so the loop exits after its current sleep.
 */
package com.eldedor.tone;

import android.content.Context;
import android.media.MediaPlayer;

public final class LoopPlayer {
	private Boolean looping;
	private Context context;
	private MediaPlayer player;
	 
	 private void loopPlayback(){
        while(looping){
           player.start();
           try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
        }
    }
	 
	 private void stopLoop(){
		 looping = false;
	 }

	 private void releaseResources() {
		
	 }
	
}
