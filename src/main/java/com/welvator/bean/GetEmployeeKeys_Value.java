/*
 * Payload of GetEmployeeKeys_Result: lists of BlueKey and AudioKey objects together with
 * EmplayeeKey records.
 */
package com.welvator.bean;

import com.eldedor.api.AudioKey;
import com.bratetix.bean.BlueKey;

import java.util.List;

public class GetEmployeeKeys_Value {
    public List<BlueKey> BlueKeys;
    public List<AudioKey> AudioKeys;
    public List<EmplayeeKey> EmployeeKeysInfo;
}
