package com.dravaren.basesdk.api;

/**
 * Results of a QR-code licence request: the licence on success, or a code and message on failure.
 */
public interface QRCodeAuthCallback {
    /**
     * The licence string arrives as the server gave it; nothing here checks it.
     */
    void onQRCodeAuthSuccess(String license);

    void onQRCodeAuthFail(int code, String message);
}
