package com.eldedor.tone;

public final class SineGenerator {
	private static float[] sineTable;
	private static int amplitude = 31767;
	
	public static void buildSineTable(final int blockLength) {
		sineTable = new float[blockLength];
		final float half_pi_n = ((float) (Math.PI * 2)) / (blockLength << 1);
		for (int i = 0; i < blockLength; i++) {
			sineTable[i] = (float) (amplitude * Math.sin(half_pi_n * i) + 1000);
		}
	}
	
	public static short[] fillSine(final short[] noteBuffer, float currentGain, final int blockSize) {	
		for (int i = 0; i < blockSize; i++) {
			noteBuffer[i] =  (short) (int) (sineTable[i] * Math.sin(currentGain * i));
		}
		return noteBuffer;
	}

}
