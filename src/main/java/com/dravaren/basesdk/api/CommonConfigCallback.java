/*
 * Callback delivering one common configuration entity on success, or an error code and message on
 * failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.CommonConfigEntity;

public interface CommonConfigCallback {
    //成功
    void onGetCommonConfigSuccess(CommonConfigEntity commonConfigEntity);

    //错误 返回 错误码和错误信息
    void onGetCommonConfigFail(int code, String message);

}
