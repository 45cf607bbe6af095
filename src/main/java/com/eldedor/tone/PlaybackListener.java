/*
 * Callback that reports whether a playback completed successfully.
 */
package com.eldedor.tone;

public interface PlaybackListener {
	void onPlayComplete(boolean success);
}
