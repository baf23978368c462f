/*
 * Callback for an ISBN scan lookup, delivering a list of book state entries or an error code and
 * message.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.BookStateInfoEntity;

import java.util.List;

public interface BookStateInfoCallback {
    //成功
    void onScanIsbnSuccess(List<BookStateInfoEntity> bookStateInfoEntity);

    //错误 返回 错误码和错误信息
    void onScanIsbnFail(int code, String message);
}
