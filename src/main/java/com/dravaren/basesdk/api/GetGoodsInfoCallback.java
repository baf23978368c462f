/*
 * Callback delivering one goods info entity on success, or an error code and message on failure.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.GoodsInfoEntity;

public interface GetGoodsInfoCallback {
    //成功
    void onGetGoodsInfoSuccess(GoodsInfoEntity goodsInfoEntity);

    //错误 返回 错误码和错误信息
    void onGetGoodsInfoFail(int code, String message);

}
