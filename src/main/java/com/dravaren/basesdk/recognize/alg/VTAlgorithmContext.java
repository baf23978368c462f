/*
 * Thin wrapper around a native algorithm context, initialised with minCount 3 and maxCount 20;
 * update returns the request index that RecognizeManager acts on.
 */
package com.dravaren.basesdk.recognize.alg;

/**
 * 重要注意，这里声明的几个类和其中的成员名要跟C层对应，不可修改
 */
public class VTAlgorithmContext {

    private static final String TAG = "VTAlgorithmContext";

    public VTAlgorithmContext() {
        nAlgorithmContextInit(3, 20);
    }

    public int update(int vsState, int ajState, int qrState) {
        return nAlgorithmContextUpdate(vsState, ajState, qrState);
    }

    private native void nAlgorithmContextInit(int minCount, int maxCount);

    private native int nAlgorithmContextUpdate(int vsState, int ajState, int qrState);
}
