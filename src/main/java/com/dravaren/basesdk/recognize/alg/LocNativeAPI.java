/*
 * Wraps the native "loc" library around a single handle: init creates and sizes it, unpack loads
 * location data into it, and projectPoints and mixPointIds query it. Until a successful init, the
 * handle is 0 and calls pass that zero to native code.
 */
package com.dravaren.basesdk.recognize.alg;

/**
 * 重要注意：loc接口，c++内部回调有不少类名和方法名反射，固不可混淆
 * 包括各个结构体！！
 */

public class LocNativeAPI {
    private static final String TAG = "LocNativeAPI";

    static {
        System.loadLibrary("loc");
    }

    private long handle;

    public LocNativeAPI() {
    }

    public void init(String opn, String mlu, int w, int h) {
        if (opn == null || mlu == null) {
            return;
        }

        handle = nEdgeLocInit(opn, mlu, 0);
        // The native side takes height before width.
        nEdgeLocSetImagesize(handle, h, w);
        nEdgeLocPackMaxsize(handle);
    }

    public void unpack(byte[] data) {
        nEdgeLocUnpack(handle, data);
    }

    /**
     * 指尖坐标投影
     *
     * @param points 原始坐标
     * @return 投影后坐标系
     */
    public Point2f[] projectPoints(Point2f[] points) {
        Point2f[] matchedPoints = null;
        try {
            int pointSize = points.length;
            matchedPoints = new Point2f[pointSize];

            for (int i = 0; i < pointSize; i++) {
                // Every output starts at (-1, -1), so points the native call leaves untouched stay
                // recognisable. A failure is caught and the prefilled array is returned, or null
                // when points itself is null.
                matchedPoints[i] = new Point2f(-1.0F, -1.0F);
            }

            nEdgeLocPointsProject(handle, points, matchedPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return matchedPoints;
    }

    /**
     * 对Token中的pid 映射
     */
    public int[] mixPointIds(float[][] rects, int[] ids, float boxH, float boxW) {
        return nEdgeLocPointIdMix(handle, rects, ids, boxH, boxW);
    }

    private native long nEdgeLocInit(String opn, String mlu, int mode);

    private native int nEdgeLocUnpack(long handle, byte[] data);

    private native int[] nEdgeLocPointIdMix(long handle, float[][] poList, int[] idList, float w, float h);

    private native void nEdgeLocPointsProject(long handle, Object[] srcPoints, Object[] dstPoints);

    private native int nEdgeLocSetImagesize(long handle, int h, int w);

    private native int nEdgeLocPackMaxsize(long handle);
}
