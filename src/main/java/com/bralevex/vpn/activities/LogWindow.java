package com.bralevex.vpn.activities;

import android.os.Bundle;

import com.bralevex.vpn.R;

/**
 * The connection log in a window of its own (layout log_window holds a LogFragment).
 */
public class LogWindow extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);
    }
}
