package com.jallanex.bantong.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens; a FragmentActivity, since the app's fragments are support fragments.
 */
public abstract class BaseActivity extends FragmentActivity {
}
