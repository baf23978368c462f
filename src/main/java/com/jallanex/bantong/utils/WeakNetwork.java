/*
 * Classifies each request's response time into a network-quality status and plays a spoken system
 * tip for poor states. checkWeakNetwork is called once per request. It keeps a request counter and
 * a list of the counter values at which 2.5–5 s responses happened, resets both on slower
 * responses, and passes the status to actionWeakNetTips. Tips are throttled through the static
 * weakNetAudioLastTime, which all instances and playNetTimeOutAudio share, to one per 13 s.
 */
package com.jallanex.bantong.utils;

import android.content.Context;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

import java.util.ArrayList;

/**
 *
 * 弱网处理
 */

public class WeakNetwork {

    private static final String TAG = "WeakNetwork";

    // 网络状况不稳定
    public static final int NETWORK_UNSTABLE = 1;
    //网络低速，5s~8s无响应
    public static final int NETWORK_LOW = 2;
    //网络超时，>8s无响应
    public static final int NETWORK_TIMEOUT = 3;
    //低流量状态
    public static final int NETWORK_LOWDATA = 4;
    //网络恢复正常
    public static final int NETWORK_NORMAL = 5;
    //网络超时，但未播放提示音
    public static final int NETWORK_TIMEOUT_NO_PLAY_VIDEO = 19;

    //网络超时，播放提示音间隔
    public static final long INTERVAL_TIPS = 13 * 1000;

    /**
     * Stored but never read.
     */
    private Context context;

    //判断弱网
    private int netUnstableTimes;

    /**
     * Counts calls since the last reset; only the unstable, low and timeout outcomes reset it.
     */
    private long requestNetTimes;

    private ArrayList<Long> unstableNetNums;

    /**
     * Epoch milliseconds of the last tip played; it starts at 0, so the first tip is not
     * throttled.
     */
    public static long weakNetAudioLastTime;

    /**
     * playOver8sAudio may overwrite this during actionWeakNetTips, so the returned status is read
     * from the field.
     */
    private int status;

    public WeakNetwork(Context context) {
        this.context = context;
        this.netUnstableTimes = 0;
        this.requestNetTimes = 0;
        this.unstableNetNums = new ArrayList<Long>();
    }

    /**
     * 1）小于等于2.5s，网络正常
     * 2）大于2.5s，小于等于5s，是否连续发生4次：
     * 	    为，网络状况不稳定
     * 	    否，网络正常
     * 3）大于5s，小于等于8s，	网络低速
     * 4）大于8s	网络超时
     */
    public int checkWeakNetwork(long timeout) {
        status = NETWORK_NORMAL;

        requestNetTimes++;
        //1）小于等于2.5s，网络正常
        if (timeout <= 2500) {
            status = NETWORK_NORMAL;
        } else if (timeout <= 5 * 1000) {
            if (unstableNetNums == null) {
                unstableNetNums = new ArrayList<Long> ();
            }
            // Example: slow responses on calls 1, 2, 3 and 4 give [1,2,3,4], and 4 − 1 = 3 marks
            // them consecutive, so UNSTABLE is reported and both reset. With [1,2,4,5] the
            // difference is 4, the oldest entry is dropped to leave [2,4,5], and NORMAL is
            // reported. A fast response only leaves a gap in the counter values; it does not clear
            // the list.
            unstableNetNums.add(requestNetTimes);
            //2)小于等于5s，是否连续发生4次：
            if (unstableNetNums.size() == 4) {
                //为，网络状况不稳定
                if ((unstableNetNums.get(3)-unstableNetNums.get(0)) == 3) {
                    unstableNetNums.clear();
                    requestNetTimes = 0;
                    status = NETWORK_UNSTABLE;
                } else {
                    unstableNetNums.remove(0);
                    status = NETWORK_NORMAL;
                }
            } else {
                //否，网络正常
                status = NETWORK_NORMAL;
            }
        }
        //3)大于5s，小于等于8s，	网络低速
        else if (timeout <= 8 * 1000) {
            unstableNetNums.clear();
            requestNetTimes = 0;
            status = NETWORK_LOW;
        }
        //4)大于8s	网络超时
        else {
            unstableNetNums.clear();
            requestNetTimes=0;
            status = NETWORK_TIMEOUT;
        }

        // For a timeout this may switch status to NETWORK_TIMEOUT_NO_PLAY_VIDEO when no tip was
        // played, and the caller receives that value.
        actionWeakNetTips(status);

        return status;
    }

    /**
     * 语音播报弱网情况
     *
     * @param netStatus
     */
    private void actionWeakNetTips(int netStatus) {
        switch (netStatus) {
            case NETWORK_UNSTABLE:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_UNSTABLE);
                break;
            case NETWORK_LOW:
                playTimeOutAudio();
                break;
            case NETWORK_TIMEOUT:
                playOver8sAudio();
                break;
        }
    }


    /**
     * 网络低速，播报网络超时提示音
     */
    private void playTimeOutAudio() {
        if (TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
            weakNetAudioLastTime = System.currentTimeMillis();

            // The low-speed tip interrupts whatever audio is playing, unlike the timeout tips
            // below.
            VTAudioCtrl.getInstance().stopAllAudios();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        }
    }

    /**
     * 网络超过8s，播报网络超时提示音
	 */
    private void playOver8sAudio() {
        // Plays only when nothing but background music is playing and the 13 s window has passed;
        // otherwise it marks status NETWORK_TIMEOUT_NO_PLAY_VIDEO.
        if (VTAudioCtrl.getInstance().isAllStopButBgm()
                && TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
            weakNetAudioLastTime = System.currentTimeMillis();

            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
            status = NETWORK_TIMEOUT;
        } else {
            status = NETWORK_TIMEOUT_NO_PLAY_VIDEO;
        }


    }

    /**
     * Plays a separate page-timeout tip under the same conditions and shared throttle as
     * playOver8sAudio, returning true only if it played.
     */
    public static boolean playNetTimeOutAudio() {
        if (VTAudioCtrl.getInstance().isAllStopButBgm()) {
            if (TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
                weakNetAudioLastTime = System.currentTimeMillis();

                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_NPAGETIMEOUT);
                return true;
            }
        }
        return false;
    }

}
