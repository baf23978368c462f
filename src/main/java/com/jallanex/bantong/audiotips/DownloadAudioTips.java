/*
 * Schedules repeating voice tips while an app package or a resource download runs, using messages
 * to this Handler. Each start removes its loop and queues the first tip 15 seconds later. Each tip
 * queues the next, and an end message removes the loop. Package tips always play, but resource
 * tips play only while the last start or state update marked the download as foreground.
 */
package com.jallanex.bantong.audiotips;

import android.os.Handler;
import android.os.Message;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.jallanex.bantong.utils.BaseCommonUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * 下载提示
 */
public class DownloadAudioTips extends Handler {
    private static final String TAG = DownloadAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;// 1秒
    private static final int INTERVAL_DOWNLOADING = 15 * PER_SECOND; // 下载中提示间隔

    // APK下载
    private static final int MSG_APK_DOWNLOAD_START = 1;
    private static final int MSG_APK_DOWNLOAD_END = MSG_APK_DOWNLOAD_START + 1;
    private static final int MSG_APK_DOWNLOAD_ERROR = MSG_APK_DOWNLOAD_END + 1;
    private static final int MSG_APK_DOWNLOADING_TIPS_LOOP = MSG_APK_DOWNLOAD_ERROR + 1;

    // 资源下载
    private static final int MSG_RES_DOWNLOAD_START = 101;
    private static final int MSG_RES_DOWNLOADING = MSG_RES_DOWNLOAD_START + 1;
    private static final int MSG_RES_DOWNLOAD_END = MSG_RES_DOWNLOADING + 1;
    private static final int MSG_RES_DOWNLOAD_ERROR = MSG_RES_DOWNLOAD_END + 1;
    private static final int MSG_RES_DOWNLOADING_TIPS_LOOP = MSG_RES_DOWNLOAD_ERROR + 1;

    private boolean isForeground = false;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APK_DOWNLOAD_START: {
                // APK开始下载提示
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                // Example: a start at 0 s gives tips at 15, 30, 45 s and on until
                // stopDownloadApkTips.
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            }
            case MSG_APK_DOWNLOAD_END:
            case MSG_APK_DOWNLOAD_ERROR: {
                // APK结束下载提示
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                break;
            }
            case MSG_APK_DOWNLOADING_TIPS_LOOP: {
                // 播放APK下载提示
                int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS.length);
                // The tip comes from SYS_APK_DOWNLOAD_TIPS at the index that makeRandom returns
                // for the array length.
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS[index]);
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            }
            case MSG_RES_DOWNLOAD_START: {
                // 资源开始下载
                isForeground = msg.arg1 == 1;
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            }
            case MSG_RES_DOWNLOADING: {
                // Only the foreground state changes; the loop timing stays as it is.
                isForeground = msg.arg1 == 1;
                break;
            }
            case MSG_RES_DOWNLOAD_END:
            case MSG_RES_DOWNLOAD_ERROR: {
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                break;
            }
            case MSG_RES_DOWNLOADING_TIPS_LOOP: {
                // 播放资源下载提示
                if (isForeground) {
                    int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS.length);
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS[index]);
                }
                // The loop queues itself again even in the background, so tips resume at the next
                // 15-second tick once the download is back in the foreground.
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            }
            default:
                break;
        }
    }

    /**
     * APK开始下载
     */
    public void startDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_START);
    }

    /**
     * APK下载结束
     */
    public void stopDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_END);
    }

    /**
     * 资源开始下载
     */
    public void startDownloadResTips(boolean foreground) {
        sendMsg(MSG_RES_DOWNLOAD_START, foreground);
    }

    /**
     * 资源下载前台状态
     */
    public void updateDownloadResState(boolean foreground) {
        sendMsg(MSG_RES_DOWNLOADING, foreground);
    }

    /**
     * 资源下载结束
     */
    public void stopDownloadResTips() {
        // The end message ignores the foreground flag.
        sendMsg(MSG_RES_DOWNLOAD_END, true);
    }

    private void sendMsg(int msgId, boolean foreground) {
        Message msg = new Message();
        msg.what = msgId;
        msg.arg1 = foreground ? 1 : 0;
        sendMessage(msg);
    }
}
