/*
 * A base click listener that turns off the system click sound on the view and plays the app's own
 * click sound, then passes the click to the subclass's click method.
 */
package com.jallanex.bantong.audiotips;

import android.view.View;

import com.jallanex.bantong.constant.SysAudioConstant;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

public abstract class ClickAudioListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // 禁用系统音效
        v.setSoundEffectsEnabled(false);
        // 播放音效
        playAudio();
        handleMobClickEvent(v);
        // 点击事件处理
        click(v);
    }

    /**
     * 点击事件处理
     */
    public abstract void click(View v);

    /**
     * 播放音效
     */
    public void playAudio() {
        // Subclasses can override this to play another sound or none; click still runs afterwards.
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
    }

    /**
     * 点击事件统计（当前不做处理）
     */
    private void handleMobClickEvent(View view) {
        view.getId();
    }

}
