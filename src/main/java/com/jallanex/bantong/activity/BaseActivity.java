package com.jallanex.bantong.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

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

    /**
     * For a screen that only shows this dialog: the screen closes when the dialog does.
     */
    protected void showAsScreen(DialogFragment dialog, String tag) {
        // The callback is registered before show, so the dialog's detach can't be missed. false
        // limits it to this manager's own fragments, not nested ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                // Only this dialog ends the screen; other fragments detaching don't.
                if (f == dialog) {
                    finish();
                }
            }
        }, false);
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    protected void onDestroy() {
        // Leaving the stack here keeps it to screens that are not yet destroyed.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
