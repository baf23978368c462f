package com.dravaren.vtbrsdk.download;

import java.io.File;

/**
 * One download: where from, what kind, who asked for it (tag), where it is saved and, for a zip,
 * where it is unpacked.
 */
public class DownloaderInfo {
    public final String url;
    public final int type;
    public final int tag;
    public final String filePath;
    /**
     * Stays -1 until the response arrives, and after it when the server sends no length.
     */
    public long fileSize = -1;

    public DownloaderInfo(String url, int type, String dirPath, String fileName, int tag) {
        this.url = url;
        this.type = type;
        this.tag = tag;
        this.filePath = new File(dirPath, fileName).getAbsolutePath();
    }

    public boolean isZip() {
        return filePath.endsWith(".zip");
    }

    public String getUnzipDirPath() {
        // Example: /data/x/page12.zip unpacks into /data/x/page12. It is meaningful only when
        // isZip is true.
        return filePath.substring(0, filePath.length() - ".zip".length());
    }
}
