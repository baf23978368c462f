package com.dravaren.basesdk.api;

/**
 * Results of a read record upload.
 */
public interface UploadReadRecordCallback {
    /**
     * Success carries no payload; only whether the upload went through.
     */
    void onUploadReadRecordSuccess();

    void onUploadReadRecordFail(int code, String message);
}
