/*
 * Wraps the native state detector: the constructor fixes its ROI and tuning (uniform weighting on,
 * threshold 4, delay 8, confirm delay 12), detect scores a frame, and getProcessedImage returns
 * the image to upload.
 */
package com.dravaren.basesdk.recognize.alg;

public class VTStateDetector {

    private static final String TAG = "VTStateDetector";
    private native int nStateDetect(byte[] yuv, int w, int h, int rotation);

    private static native int nStateDetectSetUseUniWeight(int enable);

    private static native int nStateDetectSetThresh(int thresh);

    private static native int nStateDetectSetDelay(int delay);

    private native byte[] nStateDetectGetImage(byte[] data, int w, int h);

    private native void nStateDetectorInit(int x, int y, int w, int h, int t0, int t1, int t2, int t3, int t4, int w0, int h0, int w1, int h1, int w2, int h2, int roiW, int w3, int w4);

    private static native int nStateDetectSetConfirmDelay(int delay);

    /**
     * These are static, so all instances share them; nothing in this class assigns them, and
     * callers read width and height right after getProcessedImage.
     */
    public static int retVal;

    public static int retWidth;

    public static int retHeight;

    public static int getRetWidth() {
        return retWidth;
    }

    public static int getRetHeight() {
        return retHeight;
    }

    public VTStateDetector(int roiX, int roiY, int roiWidth, int roiHeight) {
        nStateDetectorInit(roiX, roiY, roiWidth, roiHeight, 2, 4, 0, 2, 3, 480, 720, -1, -1, -1, -1, 0, 80, 0);
        nStateDetectSetUseUniWeight(1);
        nStateDetectSetThresh(4);
        nStateDetectSetDelay(8);
        nStateDetectSetConfirmDelay(12);
    }

    public int detect(byte[] data, int width, int height) {
        // Always passes rotation 1 to the native call.
        return nStateDetect(data, width, height, 1);
    }

    public byte[] getProcessedImage(byte[] data, int width, int height) {
        return nStateDetectGetImage(data, width, height);
    }
}
