package com.jallanex.bantong.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jallanex.bantong.utils.AppManager;

/**
 * Base of the app's screens; a FragmentActivity, since the app's fragments are support fragments.
 * Each screen is on AppManager's stack while it exists.
 */
public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
