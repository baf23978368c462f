package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.VersionCheckEntity;

/**
 * Results of an app version check: the entity on success, or a code and message on failure.
 */
public interface VersionCheckCallback {
    /**
     * Success means the check ran; isHasNewVersion says whether an update exists.
     */
    void onVerCheckSuccess(VersionCheckEntity versionCheckEntity);

    void onVerCheckFail(int code, String message);
}
