package com.dravaren.basesdk.api;

/**
 * Results of a voice feedback upload.
 */
public interface FeedbackCallback {
    /**
     * Success carries no payload; only the outcome of the upload is reported.
     */
    void onFeedbackSuccess();

    void onFeedbackFail(int code, String message);
}
