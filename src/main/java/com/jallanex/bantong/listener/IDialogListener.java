/*
 * One-method callback told when a dialog has been dismissed, as AdvertDialogFragment calls it.
 */
package com.jallanex.bantong.listener;

public interface IDialogListener {
    void onDialogDismiss();
}
