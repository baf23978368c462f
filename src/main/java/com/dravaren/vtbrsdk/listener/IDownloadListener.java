package com.dravaren.vtbrsdk.listener;

/**
 * Steps of fetching a page's audio, on the main thread; isForeground is true while the file
 * belongs to the page being read.
 */
public interface IDownloadListener {
    void onDownloadPrepare(int type, boolean isForeground);

    void onDownloadStart(int type, boolean isForeground);

    void onDownloading(int percent, int type, boolean isForeground);

    void onDownloadFail(int type, boolean isForeground);

    void onDownloadEnd(int type, boolean isForeground);

    void onUnzipStart(int type, boolean isForeground);

    void onUnzipError(int type, String message, boolean isForeground);

    /**
     * Return true to have the SDK play the page now; false when the listener plays it itself.
     */
    boolean onUnzipComplete(int type, boolean isForeground);
}
