package com.jallanex.bantong.activity;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

class VTBRU3dActivity$1 implements VersionCheckCallback {
    final VTBRU3dActivity activity;

    VTBRU3dActivity$1(VTBRU3dActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVerCheckSuccess(VersionCheckEntity versionCheckEntity) {
        if (versionCheckEntity.isHasNewVersion()) {

            this.activity.downloadApk(versionCheckEntity.getDownloadUrl());
        } else {

            this.activity.mAppVerCheckSuccess = true;
            this.activity.superStartApp();
        }
    }

    @Override
    public void onVerCheckFail(int event, String error) {
        if (event == 1) {
            this.activity.mAppVerCheckSuccess = true;
            this.activity.superStartApp();
            return;
        }

        if (!VTAudioCtrl.getInstance().isVoicePlaying()) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        }

        this.activity.checkApkUpdate();
    }
}
