package com.dravaren.vtbrsdk.base;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

/**
 * A downloader: it fetches DownloaderInfo items and reports each step to its callback.
 */
public abstract class AbstractVTDownload {
    /**
     * downloadOper of a download that is running; a stopped one reports OPER_STOPPED.
     */
    public static final int OPER_LIVE = 1;
    public static final int OPER_STOPPED = 0;
    /**
     * Download types: the app update (saved as update.apk) and a page's audio.
     */
    public static final int TYPE_APP_UPDATE = 1;
    public static final int TYPE_PAGE_AUDIO = 2;

    /**
     * Queues info; its steps arrive on the callback.
     */
    public abstract void start(DownloaderInfo info);

    /**
     * Stops the running download; clearQueue also drops the downloads still waiting.
     */
    public abstract void stopAll(boolean clearQueue);

    /**
     * Stops everything and drops the callback.
     */
    public abstract void detach();

    /**
     * Download steps, on the main thread.
     */
    public interface IVTDownloadCallback {
        void onStart(int downloadType, int downloadOper);

        /**
         * fileSize is -1 when the server sends no length.
         */
        void onFileSize(int downloadType, long fileSize, int downloadOper);

        void onProgress(int downloadType, int progressInt, int downloadOper);

        void onComplete(int downloadType, DownloaderInfo downInfo, int downloadOper);

        /**
         * In RealVTDownload, errCode is the HTTP status, or -1 when the transfer or save fails.
         */
        void onError(int downloadType, int errCode, DownloaderInfo downInfo, int downloadOper);

        void onUnzipStart(int downloadType, DownloaderInfo downloaderInfo, int downloadOper);

        void onUnzipError(int downloadType, String message, DownloaderInfo downloaderInfo, int downloadOper);

        void onUnzipComplete(int downloadType, DownloaderInfo downloaderInfo, int downloadOper);
    }
}
