/*
 * Shows the reading record dialog as the whole content of this screen, through BaseActivity's
 * showAsScreen, so the activity finishes as soon as that dialog is detached.
 */
package com.jallanex.bantong.activity;

import android.os.Bundle;

import com.jallanex.bantong.fragment.dialog.ReadingRecordDialogFragment;

/**
 * Shows the reading records.
 */
public class ReadingRecordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAsScreen(new ReadingRecordDialogFragment(), ReadingRecordDialogFragment.class.getSimpleName());
    }
}
