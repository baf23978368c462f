/*
 * Callback delivering a pay code order info entity on success, or an error code and message on
 * failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;

public interface PayCodeOrderInfoCallback {
   //成功
   void onPayCodeOrderInfoSuccess(PayCodeOrderInfoEntity payCodeOrderInfoEntity);

   //错误 返回 错误码和错误信息
   void onPayCodeOrderInfoFail(int code, String message);
}
