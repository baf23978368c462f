/*
 * Callback delivering a pre-order info entity on success, or an error code and message on failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;

public interface PreOrderCallback {
    //成功
    void onPreOrderSuccess(PreOrderInfoEntity preOrderInfoEntity);

    //错误 返回 错误码和错误信息
    void onPreOrderFailure(int code, String message);
}
