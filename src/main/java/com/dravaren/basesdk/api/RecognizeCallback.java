package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

/**
 * Results of frame recognition: the book section of the reply with the request's elapsed ms, or a
 * code and message on failure.
 */
public interface RecognizeCallback {
    /**
     * requestTime is in milliseconds; VTBRSDKManager passes it on as the model's elapsedTime.
     */
    void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long requestTime);

    void onRecognizeFail(int code, String message);
}
