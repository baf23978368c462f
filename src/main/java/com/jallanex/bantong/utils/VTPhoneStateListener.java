/*
 * Receives telephony call-state callbacks, logs each one and forwards the raw state integer to an
 * optional IPhoneStatsChangeListener supplied at construction. The public CALL_STATE constants
 * carry the same values as TelephonyManager's IDLE, RINGING and OFFHOOK, so a receiver can compare
 * against either set.
 */
package com.jallanex.bantong.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Telephone State watch case.
 */

public class VTPhoneStateListener extends PhoneStateListener {

    private static final String TAG = VTPhoneStateListener.class.getSimpleName();

    public static final int CALL_STATE_IDLE = 0;

    public static final int CALL_STATE_RINGING = 1;

    public static final int CALL_STATE_OFFHOOK = 2;

    private Context mContext;

    public VTPhoneStateListener(Context context, IPhoneStatsChangeListener listener) {
        // The context is stored but never read.
        mContext = context;
        mListener = listener;
    }

    private IPhoneStatsChangeListener mListener;

    public interface IPhoneStatsChangeListener {
        /**
         * Call state change call back
         * @param state call state constants
         */
        void onCallStateChanged(int state);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Only defers to the base class; service-state changes are not forwarded.
        super.onServiceStateChanged(serviceState);

    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d(TAG, "<onCallStateChanged> state: " + state + ", incomingNumber: " + incomingNumber);
        // The ringing, idle and off-hook cases do nothing, so every state, unknown ones included,
        // reaches the forwarding step below.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // 电话呼入

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //电话挂断

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //电话应答

                break;
        }
        // With no listener the state is only logged; the incoming number is never passed on.
        if (mListener != null) {
            mListener.onCallStateChanged(state);
        }
    }

}
