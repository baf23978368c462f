package com.dravaren.basesdk.network.entity;

/**
 * Result of a version check: whether a newer version exists, which, and where its APK is.
 */
public class VersionCheckEntity {
    /**
     * Check this first; version and downloadUrl describe the newer release only.
     */
    private boolean hasNewVersion;
    private String version;
    private String downloadUrl;

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
