/*
 * Multiplies a shared half-sine envelope table by a sine wave to shape tone blocks; the table must
 * be built with at least the block's length before fillSine is called.
 */
package com.eldedor.tone;

public final class SineGenerator {
	private static float[] sineTable;
	private static int amplitude = 31767;
	
	public static void buildSineTable(final int blockLength) {
		sineTable = new float[blockLength];
		// Step is π divided by blockLength: for 256, i=0 gives 1000 and i=128 gives 32767, the
		// peak.
		final float envelopeStep = ((float) (Math.PI * 2)) / (blockLength << 1);
		for (int i = 0; i < blockLength; i++) {
			sineTable[i] = (float) (amplitude * Math.sin(envelopeStep * i) + 1000);
		}
	}
	
	public static short[] fillSine(final short[] noteBuffer, float phaseStep, final int blockSize) {	
		for (int i = 0; i < blockSize; i++) {
			noteBuffer[i] =  (short) (sineTable[i] * Math.sin(phaseStep * i));
		}
		return noteBuffer;
	}

}
