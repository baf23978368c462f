/*
 * Repeats voice prompts that ask the user to show a book cover or turn a page, each on its own
 * 30-second loop of messages to this Handler, and maps network error codes to spoken tips. A start
 * message resets its counter and queues the first prompt, and each prompt plays and queues the
 * next until a stop message or the count limit. netErrorTips stops both loops and then picks the
 * error prompt.
 */
package com.jallanex.bantong.audiotips;

import android.os.Handler;
import android.os.Message;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.jallanex.bantong.utils.BaseCommonUtils;
import com.jallanex.bantong.utils.WeakNetwork;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * 直接朗读识别提示
 */
public class RecognizeAudioTips extends Handler {
    private static final String TAG = RecognizeAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;// 1秒
    private static final int INTERVAL_ACTION_RECOGNIZE_ERR = 15 * PER_SECOND;

    // 封面提示
    private static final int MSG_SHOWCOVER_TIPS_START = 10;
    private static final int MSG_SHOWCOVER_TIPS_STOP = MSG_SHOWCOVER_TIPS_START + 1;
    private static final int MSG_SHOWCOVER_TIPS = MSG_SHOWCOVER_TIPS_STOP + 1;

    // 翻页提示
    private static final int MSG_PAGETURN_TIPS_START = 110;
    private static final int MSG_PAGETURN_TIPS_STOP = MSG_PAGETURN_TIPS_START + 1;
    private static final int MSG_PAGETURN_TIPS = MSG_PAGETURN_TIPS_STOP + 1;

    private long lastActionRecognizeErrTick = 0L;

    private static final int SHOWCOVER_TIPS_INTERVAL = 30 * 1000;
    private static final int SHOWCOVER_TIPS_MAX_COUNT = 5;
    /**
     * Counts cover prompts since the last start or stop; the chain ends when the count reaches
     * SHOWCOVER_TIPS_MAX_COUNT.
     */
    private int mShowCoverTipsCount = 0;

    private static final int PAGETURN_TIPS_INTERVAL = 30 * 1000;
    // -1: no limit
    private static final int PAGETURN_TIPS_MAX_COUNT = -1;
    private int mPageTurnTipsCount = 0;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_SHOWCOVER_TIPS_START: {
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
                break;
            }
            case MSG_SHOWCOVER_TIPS_STOP: {
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                break;
            }
            case MSG_SHOWCOVER_TIPS: {
                // The next prompt is queued only inside playShowCoverTips, so the chain stops at a
                // count of 5. Example: a start at 0 s plays at 30, 60, 90, 120 and 150 s, and the
                // tick at 180 s plays nothing and queues nothing.
                if (mShowCoverTipsCount < SHOWCOVER_TIPS_MAX_COUNT) {
                    playShowCoverTips();
                    mShowCoverTipsCount++;
                }
                break;
            }
            case MSG_PAGETURN_TIPS_START: {
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
                break;
            }
            case MSG_PAGETURN_TIPS_STOP: {
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                break;
            }
            case MSG_PAGETURN_TIPS: {
                // With the limit at -1 the first test is always true, so page-turn prompts repeat
                // every 30 seconds until stopPageTurnTips, while the counter keeps growing.
                if (PAGETURN_TIPS_MAX_COUNT < 0 || mPageTurnTipsCount < PAGETURN_TIPS_MAX_COUNT) {
                    playPageTurnTips();
                    mPageTurnTipsCount++;
                }
                break;
            }
            default:
                break;
        }
    }

    private void playShowCoverTips() {
        // The next prompt is queued before this one plays.
        sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS[index]);
    }

    private void playPageTurnTips() {
        sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_PAGETURN_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_PAGETURN_TIPS[index]);
    }

    /**
     * 设置封面提示
     */
    public void startShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_START);
    }

    /**
     * 停止封面提示
     */
    public void stopShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_STOP);
    }

    /**
     * 翻页提示开始
     */
    public void startPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_START);
    }

    /**
     * 翻页提示结束
     */
    public void stopPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_STOP);
    }

    /**
     * 停止所有提示
     */
    public void stopAllTips() {
        stopPageTurnTips();
        stopShowCoverTips();
    }


    /**
     * 网络请求错误提示
     */
    public boolean netErrorTips(int code, String errMsg) {
        // The stop messages are queued on the handler, while the error prompt below plays at once
        // on the calling thread.
        stopAllTips();
        return actionNetErrTips(code, errMsg);
    }

    /**
     * 网络请求错误提示
     */
    public boolean actionNetErrTips(int code, String errMsg) {
        // Returns true when a prompt was handled, either because the connect-failed audio played
        // or because WeakNetwork reported playing the timeout audio. Returns false for HTTP errors
        // and for timeouts that WeakNetwork did not play. Example: CODE_TIMEOUT_EXCEPTION with
        // playNetTimeOutAudio returning false gives false.
        boolean ret = true;
        if (HttpErrCode.CODE_TIMEOUT_EXCEPTION == code
                || HttpErrCode.CODE_ERR_BASE == code) {
            // 超时
            if (WeakNetwork.playNetTimeOutAudio()) {
                return ret;
            }
        } else if (HttpErrCode.isHttpErr(code)) {
            // HTTP错误不播放提示
        } else {
            // 错误
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_CONNECTFAILED);
            return ret;
        }
        return false;
    }
}
