package com.dravaren.vtbrsdk.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * Recognition results, on the main thread.
 */
public interface IRecognizeListener {
    /**
     * Return true when the result is handled here; false lets the SDK fetch and play the page's
     * audio.
     */
    boolean onRecognizeSuccess(VTBRBookDataModel bookDataModel);

    void onRecognizeFail(int errorCode, String descriptionMessage);

    /**
     * isInit is true when the book's resources were already on the device. The return value
     * tells whether the listener played a tip of its own.
     */
    boolean onGetBookInfoSuccess(int bookId, boolean isInit);

    void onGetBookInfoFail(int errorCode, String descriptionMessage);
}
