package com.dravaren.vtbrsdk.listener;

/**
 * Outcome of the licence login, on the main thread.
 */
public interface IInitializeListener {
    void onInitSuccess();

    void onInitFail(int errorCode, String descriptionMessage);
}
