/*
 * Activity base that, when the device reports television UI mode, requests the options-panel
 * window feature before the standard creation steps run.
 */
package com.bralevex.vpn.activities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
    private boolean isAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this check runs ahead of
        // super.onCreate.
        if (isAndroidTV())
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        super.onCreate(savedInstanceState);
    }
}
