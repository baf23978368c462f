package com.dravaren.vtbrsdk.listener;

import android.support.annotation.Nullable;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Finger detection results, on the main thread: the detected points and the same points on the
 * page.
 */
public interface IFingerDetectListener {
    void onFingerDetectFail(int errorCode, String descriptionMessage);

    /**
     * handState and hkPointName may be null, so check them before use.
     */
    boolean onFingerDetectSuccess(Point2f[] handPts, Point2f[] contourPts, @Nullable int[] handState,
                                  @Nullable String[] hkPointName);
}
