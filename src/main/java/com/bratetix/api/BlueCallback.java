/*
 * Callback that receives a numeric result together with the key it concerns.
 */
package com.bratetix.api;

import com.bratetix.bean.BlueKey;

public interface BlueCallback {
    void onresult(int result, BlueKey key);
}
