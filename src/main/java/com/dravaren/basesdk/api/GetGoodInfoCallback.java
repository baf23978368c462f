/*
 * Callback delivering one activation code entity on success, or an error code and message on
 * failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.ActivationCodeEntity;

public interface GetGoodInfoCallback {
        //成功
        void onGetGoodInfoSuccess(ActivationCodeEntity activationCodeEntity);

        //错误 返回 错误码和错误信息
        void onGetGoodInfoFail(int code, String message);




}
