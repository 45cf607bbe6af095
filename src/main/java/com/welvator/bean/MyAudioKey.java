/*
 * Pairs an AudioKey with an EmplayeeKey record so both travel as one object.
 */
package com.welvator.bean;

import com.eldedor.api.AudioKey;

public class MyAudioKey {
    public AudioKey audioKey;
    public EmplayeeKey emplayeeKey;

    public MyAudioKey(AudioKey audioKey, EmplayeeKey emplayeeKey) {
        this.audioKey = audioKey;
        this.emplayeeKey = emplayeeKey;
    }
}
