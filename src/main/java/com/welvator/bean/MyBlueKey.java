/*
 * Pairs a BlueKey with an EmplayeeKey record, as MyAudioKey does for AudioKey.
 */
package com.welvator.bean;

import com.bratetix.bean.BlueKey;

public class MyBlueKey {
    public BlueKey blueKey;
    public EmplayeeKey emplayeeKey;

    public MyBlueKey(BlueKey blueKey, EmplayeeKey emplayeeKey) {
        this.blueKey = blueKey;
        this.emplayeeKey = emplayeeKey;
    }
}
