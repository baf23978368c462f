package com.jallanex.bantong.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jallanex.bantong.utils.SharedPrefsUtil;

/**
 * The app's start: the reading screen once the app is activated, else the activation screen.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It has no screen of its own and finishes at once, so Back from the next screen doesn't
        // come back here.
        startActivity(new Intent(this, SharedPrefsUtil.getAppAuthFlag(this) ? VTBRU3dActivity.class : ActiveModeActivity.class));
        finish();
    }
}
