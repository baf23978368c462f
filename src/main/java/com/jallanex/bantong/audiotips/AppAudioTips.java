/*
 * Plays network-loss voice prompts on a repeating schedule, driven by messages to this Handler.
 * Starting a prompt plays it at once and queues a loop message that replays it and queues itself
 * again, and stopNetDisconnectTips cancels both loops. The prompts play on the handler's looper
 * thread, whichever thread calls the public methods.
 */
package com.jallanex.bantong.audiotips;

import android.os.Handler;
import android.os.Message;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * App层提示
 */
public class AppAudioTips extends Handler {
    private static final String TAG = AppAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;// 1秒
    private static final int INTERVAL_STARTUP_NETWORK_OFF = 15 * PER_SECOND; // 15秒
    private static final int TIMEOUT_NETWORK_DISCONNECT = 12 * PER_SECOND; // 网络断开提示时间

    // 网络
    private static final int MSG_NETWORK_AVAILABLE = 1001; // 可用
    private static final int MSG_NETWORK_DISCONNECT = MSG_NETWORK_AVAILABLE + 1; // 断开
    private static final int MSG_NETWORK_DISCONNECT_LOOP = MSG_NETWORK_DISCONNECT + 1; // 断开
    private static final int MSG_STARTUP_NETWORK_OFF = MSG_NETWORK_DISCONNECT_LOOP + 1; // 启动时没网
    private static final int MSG_STARTUP_NETWORK_OFF_LOOP = MSG_STARTUP_NETWORK_OFF + 1; // 启动时没网循环提示


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NETWORK_AVAILABLE: {
                // When the network returns, both loops are cancelled; a prompt that is already
                // playing is not stopped here.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                break;
            }
            case MSG_NETWORK_DISCONNECT: {
                // 网络断开
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                // The pending loop is removed first, so repeated disconnects never run two loops.
                // Example: a disconnect at 0 s plays the prompt at 0, 12, 24 s and on until the
                // network returns.
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            }
            case MSG_NETWORK_DISCONNECT_LOOP: {
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            }
            case MSG_STARTUP_NETWORK_OFF: {
                // 启动时网络错误
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                // The startup prompt repeats every 15 seconds, at 0, 15, 30 s and on, until
                // stopNetDisconnectTips.
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            }
            case MSG_STARTUP_NETWORK_OFF_LOOP: {
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            }

            default:
                break;
        }
    }

    /**
     * 启动提示网络断开
     */
    public void startNoNetTips() {
        sendEmptyMessage(MSG_STARTUP_NETWORK_OFF);
    }

    /**
     * 运行时提示网络断开
     */
    public void startNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_DISCONNECT);
    }

    /**
     * 停止断开提示
     */
    public void stopNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_AVAILABLE);
    }
}
