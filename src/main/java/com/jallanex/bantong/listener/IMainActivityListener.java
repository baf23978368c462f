package com.jallanex.bantong.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * What the main screen tells the fragment that shows the reading state.
 */
public interface IMainActivityListener {
    void notifyRecognizeResult(VTBRBookDataModel data);

    /**
     * which picks what changed, and value holds its new state.
     */
    void notifyUIChange(int value, int which);

    void notifyResetPlayCtrl();
}
