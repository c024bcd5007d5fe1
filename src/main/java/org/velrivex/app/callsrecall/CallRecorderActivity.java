package org.velrivex.app.callsrecall;

import android.content.Intent;

/**
 * The launcher activity of the free package: its settings are the restricted ones.
 */
public class CallRecorderActivity extends CallRecorderBaseActivity {
    /**
     * The free package's settings menu leads to the restricted settings screen.
     */
    @Override
    protected void showSettings() {
        startActivity(new Intent(this, RestrictedSettingActivity.class));
    }
}
