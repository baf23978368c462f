/*
 * Extends the main activity so the app starts only after a server version check passes, and
 * downloads and installs a newer package when one is offered. startApp, onAvailable and a failed
 * download all lead to checkApkUpdate. Its AppVerCheckCallback then either starts a download or
 * sets mAppVerCheckSuccess and calls the base startApp directly. The download callbacks drive the
 * progress UI and audio tips, and a finished download launches the system installer and ends the
 * process. A call-state listener, registered in onResume and removed in onPause, silences audio
 * while the phone rings and asks the SDK to recognise again once the call state returns to idle.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.jallanex.bantong.utils.PackageUtils;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.utils.VTPhoneStateListener;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;

public class VTBRU3dActivity extends BRMainU3dActivity implements VTPhoneStateListener.IPhoneStatsChangeListener,
        AbstractVTDownload.IVTDownloadCallback {

    private static final String TAG = "VTBRU3dActivity";
    /**
     * Only AppVerCheckCallback sets this, when the check reports no new version or fails with
     * event 1. isInitSuccess requires it, so startApp keeps running the check until then.
     */
    boolean mAppVerCheckSuccess = false;
    // 当前重试启动应用次数
    private int retryCount = 0;
    private VTDownloadMgr vtDownloadMgr;

    private  Handler mHandler;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        RealVTDownload vtDLAppMgr = new RealVTDownload(this, this);
        // The download manager wraps a RealVTDownload that reports back to this activity through
        // the IVTDownloadCallback methods below.
        vtDownloadMgr = new VTDownloadMgr(vtDLAppMgr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPhoneListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every running download when the activity leaves the foreground, then drops the
        // call-state listener that onResume registered.
        vtDownloadMgr.stopDownloadAll(true);
        unregisterPhoneListener();
    }

    /**
     * 应用程序初始化函数
     * 初始化应用程序和VTBRSDK
     */
    @Override
    protected void initializeLicense(String verfCode) {
        // The verfCode argument is not used; the license stored in shared preferences goes to the
        // base class instead.
        String license = SharedPrefsUtil.getLicense(this);
        super.initializeLicense(license);
    }

    @Override
    protected boolean isInitSuccess() {
        return super.isInitSuccess() && mAppVerCheckSuccess;
    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
    }

    @Override
    protected void startApp() {
        // If init has not fully succeeded, including the version check, the check runs instead. On
        // success the callback calls superStartApp, which bypasses this override and so cannot
        // loop back here.
        if (isInitSuccess()) {
            super.startApp();
        } else {
            checkApkUpdate();
        }
    }

    @Override
    public void onAvailable() {
        super.onAvailable();
        // When the network returns after the base init flag is set but before the version check
        // has passed, the check runs again.
        if (mInitFlag && !mAppVerCheckSuccess) {
            checkApkUpdate();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Downloads stop on disconnect; onAvailable later reruns the version check, which starts a
        // fresh download if a new version is still offered.
        vtDownloadMgr.stopDownloadAll(true);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(vtDownloadMgr != null){
            vtDownloadMgr.onDetach();
        }
    }

    /**
     * 检查版本更新，由AppVerCheckCallback下载新版本或标记检查通过并进入应用流程
     */
    protected void checkApkUpdate() {
        VTBaseSDKManagerExt.getInstance().appVerCheck(PackageUtils.getVersionName(this), new AppVerCheckCallback(this));
    }

    // 关闭底部圆点
    protected void hideBottomUIMenu() {
        // API 12 to 18 can only hide the navigation bar. From API 19, fullscreen and immersive
        // sticky are added, so the bars stay hidden and show only briefly after a swipe. On API 11
        // or lower nothing changes.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    protected void downloadApk(@NonNull String downloadUrl) {
        // The package goes to the same directory that installApk reads from, and the 1 passed here
        // matches the operation value that canDownload lets through.
        vtDownloadMgr.startDownload(downloadUrl, 1
                , PathUtils.getDownloadDirPath(this), -1);
    }

    private void registerPhoneListener(){
        // A new listener is made on every resume. unregisterPhoneListener must run with this same
        // instance, since LISTEN_NONE stops callbacks only to the object passed in.
        mPhoneStateListener = null;
        mPhoneStateListener = new VTPhoneStateListener(this, this);
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null){
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }


    }

    private void unregisterPhoneListener(){
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null){
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;

    }
    private VTPhoneStateListener mPhoneStateListener;
    public boolean isPhoneRinging = false;

    @Override
    public void onCallStateChanged(int callState) {
        // A ring stops all audio and sets isPhoneRinging, and the next idle state clears the flag
        // and restarts recognition. Off-hook changes nothing, so ringing, answering and hanging up
        // still ends in one reRecognize.
        switch (callState){
            case TelephonyManager.CALL_STATE_IDLE:{
                if(isPhoneRinging){
                    isPhoneRinging = false;
                    mVTBRSDKManager.reRecognize();
                }
                break;
            }
            case TelephonyManager.CALL_STATE_RINGING:{
                isPhoneRinging = true;
                mVTBRSDKManager.stopAllAudio();
                changeUI(2, -2);
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK:{
                break;
            }
        }
    }

    public static void installApk(Activity activity, Boolean fromUser) {

        // The installer expects the package at update.apk in the download directory.
        String apkPath = PathUtils.getDownloadDirPath(activity) + "/update.apk";
        File apkFile = new File(apkPath);

        Intent install = new Intent(Intent.ACTION_VIEW);

        Uri data;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data = FileProvider.getUriForFile(activity, "com.wxb.bantong.fileprovider", apkFile);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(data, "application/vnd.android.package-archive");

        } else {

            data = Uri.fromFile(apkFile);
            install.setDataAndType(data, "application/vnd.android.package-archive");
        }

        activity.startActivity(install);
        // Once the installer is launched, the activity finishes and the process exits, so nothing
        // after this call runs.
        activity.finish();
        System.exit(0);
    }

    // 返回true时忽略本次下载回调
    private boolean canDownload(int downloadOper){
        // Returns true, meaning ignore the callback, unless downloadOper is 1 and the network is
        // available. Example: oper 1 while offline returns true.
        return 1 != downloadOper || !mNetMonitor.checkNetworkAvailable();
    }

    @Override
    public void onStart(int downloadType,int downloadOper) {
        // Runs for every start with no canDownload filter. It stops other audio, schedules the
        // periodic download tips and plays the update-start sound.
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.startDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_START);
    }

    @Override
    public void onProgress(int downloadType,int progressInt, int downloadOper) {
        if (canDownload(downloadOper)){
            return;
        }
        changeUI(progressInt, -1);

    }

    @Override
    public void onComplete(int downloadType,DownloaderInfo downInfo, int downloadOper){
        if (canDownload(downloadOper)){
            return;
        }
        mDownloadAudioTips.stopDownloadApkTips();
        // The periodic tips end before installApk exits the process.
        installApk(this, false);
    }

    @Override
    public void onError(int downloadType,int errCode, DownloaderInfo downInfo, int downloadOper) {
        if (canDownload(downloadOper)){
            return;
        }
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.stopDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_DOWNLOADFAILED);
        changeUI(2, -2);

        // After the failure sound and UI change, the version check is retried one second later on
        // a new thread; if that check finds a new version, another download starts.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                checkApkUpdate();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    //以下无用
    @Override
    public void onFileSize(int downloadType,long fileSize, int downloadOper) {

    }

    @Override
    public void onUnzipStart(int downloadType,DownloaderInfo downloaderInfo, int downloadOper) {
    }

    @Override
    public void onUnzipError(int downloadType,String message, DownloaderInfo downloaderInfo, int downloadOper) {
    }

    @Override
    public void onUnzipComplete(int downloadType,DownloaderInfo downloaderInfo, int downloadOper) {
    }

    // 供版本检查回调跳过本类的检查，直接启动应用
    void superStartApp() {
        // Lets the callback start the app through the base class, skipping the isInitSuccess check
        // in this class's startApp.
        super.startApp();
    }

    /**
     * A static nested class, so its only link to the activity is the field set in the constructor.
     */
    private static class AppVerCheckCallback implements VersionCheckCallback {
        final VTBRU3dActivity activity;

        AppVerCheckCallback(VTBRU3dActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onVerCheckSuccess(VersionCheckEntity versionCheckEntity) {
            // A newer version starts a download and leaves mAppVerCheckSuccess false; otherwise
            // the check is marked passed and the app starts.
            if (versionCheckEntity.isHasNewVersion()) {

                this.activity.downloadApk(versionCheckEntity.getDownloadUrl());
            } else {

                this.activity.mAppVerCheckSuccess = true;
                this.activity.superStartApp();
            }
        }

        @Override
        public void onVerCheckFail(int event, String error) {
            // Event 1 counts the same as no new version: the check passes and the app starts. Any
            // other event plays the timeout sound unless a voice is already playing, then retries
            // the check at once.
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
}
