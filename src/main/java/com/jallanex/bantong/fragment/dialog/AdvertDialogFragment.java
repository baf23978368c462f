/*
 * Advert dialog that calls its optional IDialogListener each time it is dismissed; it extends the
 * platform DialogFragment, not the support one that BaseActivity.showAsScreen takes.
 */
package com.jallanex.bantong.fragment.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;

import com.jallanex.bantong.listener.IDialogListener;

/**
 * The advert dialog; its listener hears when it closes.
 */
public class AdvertDialogFragment extends DialogFragment {
    private IDialogListener mDialogListener;

    public void setDialogListener(IDialogListener listener) {
        mDialogListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first, so the listener hears of it after the dialog is gone;
        // with no listener set nothing more happens.
        super.onDismiss(dialog);
        if (mDialogListener != null) {
            mDialogListener.onDialogDismiss();
        }
    }
}
