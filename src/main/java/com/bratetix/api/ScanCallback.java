/*
 * Callback that receives the list of keys found by a scan.
 */
package com.bratetix.api;

import com.bratetix.bean.BlueKey;

import java.util.List;

public interface ScanCallback {
    void onResult(List<BlueKey> scanned);
}
