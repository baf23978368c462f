/*
 * Wraps one AdvertDialogFragment created for the given activity. showAdvertDialog writes the
 * current time as the advert show tick in shared preferences and then shows that dialog through
 * the activity's fragment manager. setDialogListener passes a listener straight through to the
 * same dialog instance, so it can be set before or after showing.
 */
package com.jallanex.bantong.feature;

import android.app.Activity;

import com.jallanex.bantong.fragment.dialog.AdvertDialogFragment;
import com.jallanex.bantong.listener.IDialogListener;
import com.jallanex.bantong.utils.SharedPrefsUtil;

public class SquirrelBox {
    private static final String TAG = SquirrelBox.class.getSimpleName();
    private AdvertDialogFragment mAdvertDialog;
    private Activity mActivity;

    public SquirrelBox(Activity activity) {
        mActivity = activity;
        mAdvertDialog = new AdvertDialogFragment();
    }

    public boolean canShowAdvertDialog() {
        long oldTick = SharedPrefsUtil.getAdvertShowTick(mActivity);
        return false;
    }

    public void showAdvertDialog() {
        // The tick is stored before show is called, so the saved time reflects the latest show
        // request even if showing the dialog then fails.
        SharedPrefsUtil.setAdvertShowTick(mActivity, System.currentTimeMillis());
        mAdvertDialog.show(mActivity.getFragmentManager(), AdvertDialogFragment.class.getSimpleName());
    }

    public void setDialogListener(IDialogListener listener) {
        mAdvertDialog.setDialogListener(listener);
    }

    private static int diffDaysByMs(long current, long old) {
        return (int) ((current - old) / (24 * 60 * 60 * 1000));
    }
}
