package com.dravaren.vtbrsdk.base;

import android.net.Uri;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

/**
 * Starts downloads on a downloader and stops them.
 */
public class VTDownloadMgr {
    private final AbstractVTDownload download;

    public VTDownloadMgr(AbstractVTDownload download) {
        this.download = download;
    }

    /**
     * The app update is saved as update.apk, anything else under the URL's file name; tag names
     * who asked for it (-1 for nobody in particular).
     */
    public DownloaderInfo startDownload(String url, int type, String dirPath, int tag) {
        // A URL ending in /a/page12.zip saves as page12.zip, which is then unpacked into page12.
        String name = type == AbstractVTDownload.TYPE_APP_UPDATE ? "update.apk" : Uri.parse(url).getLastPathSegment();
        DownloaderInfo info = new DownloaderInfo(url, type, dirPath, name, tag);
        download.start(info);
        // Returned at once; fileSize is filled in as the download runs.
        return info;
    }

    public void stopDownloadAll(boolean clearQueue) {
        download.stopAll(clearQueue);
    }

    public void onDetach() {
        download.detach();
    }
}
