/*
 * Plays a book prompt when the predicted label is exactly "book", at most once every 9 seconds.
 * actionFlag is cleared when the prompt plays and set again by a delayed post on this Handler. A
 * null label or any other label does nothing.
 */
package com.jallanex.bantong.audiotips;

import android.os.Handler;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * 指书识别提示
 */
public class BookPredictTips extends Handler {
    private static final String TAG = BookPredictTips.class.getSimpleName();

    private boolean actionFlag = true;

    public void actionBookPredict(String label) {

        if (label == null) {
            return;
        }

        if (label.equals("book")) {
            if (!actionFlag) {
                return;
            }
            actionFlag = false;
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BS_BOOK);
            postDelayed(() -> actionFlag = true, 9000);
        }
    }
}
