package com.dravaren.basesdk.api;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Results of finger detection: the detected points and the same points projected onto the page.
 */
public interface FingerDetectCallback {
    /**
     * The arrays pair by index: matchedPoints[i] is orgPoints[i] projected onto the page.
     */
    void onFingerDetectSuccess(Point2f[] orgPoints, Point2f[] matchedPoints);

    void onFingerDetectFail(int code, String message);
}
