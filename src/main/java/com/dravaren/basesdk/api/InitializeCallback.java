package com.dravaren.basesdk.api;

/**
 * Outcome of the licence login.
 */
public interface InitializeCallback {
    /**
     * Report one result per login, in login order; VTBRSDKManager pairs results with logins by
     * order.
     */
    void onInitSuccess();

    void onInitFail(int code, String message);
}
