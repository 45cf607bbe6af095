/*
 * Callback that reports whether initialization left the feature usable.
 */
package com.bratetix.api;

public interface InitCallback {
    void onResult(boolean usable);
}
