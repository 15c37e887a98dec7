/*
 * Shows a full-screen notice when a blocked app comes to the front. onCreate builds a centered
 * TextView and fills it from the launching intent's blocked_app extra. onNewIntent refills the
 * same view when the open screen is reused for another app.
 */
package com.calrodor.FocalApp.AppBlocking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Screen that AccessibilityServiceBlocker opens over an app that is not allowed during a block.
 * Shows which app is blocked, and the new one when it is reused on top (SINGLE_TOP).
 */
public class BlockedActivity extends Activity {

    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(20);
        setContentView(message);
        showBlockedApp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest blocked app; without it, getIntent
        // would still return the first launch's intent.
        setIntent(intent);
        showBlockedApp(intent);
    }

    private void showBlockedApp(Intent intent) {
        String blockedApp = intent.getStringExtra("blocked_app");
        // A missing extra falls back to the generic This app, so the text never shows null.
        message.setText((blockedApp != null ? blockedApp : "This app")
                + " is blocked during your focus session.");
    }
}
