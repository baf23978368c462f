/*
 * Callback delivering a payment order status entity on success, or an error code and message on
 * failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;

public interface GetOrderStateCallback {
    //成功
    void onGetOrderStateSuccess(PayOrderStatusEntity payOrderStatusEntity);

    //错误 返回 错误码和错误信息
    void onGetOrderStateFail(int code, String message);

}
