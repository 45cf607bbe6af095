/*
 * Screen that only inflates the activity_tongji layout and has no behaviour of its own.
 */
package com.welvator.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvator.powergo.R;

public class TongjiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tongji);
    }
}
