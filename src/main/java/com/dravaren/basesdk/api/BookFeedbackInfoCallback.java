/*
 * Callback for a book feedback lookup: a list of feedback entries on success, else an error code
 * and message.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;

import java.util.List;

public interface BookFeedbackInfoCallback {
    //成功
    void onBookFeedbackSuccess(List<BookFeedbackInfoEntity> bookFeedbackInfoEntity);

    //错误 返回 错误码和错误信息
    void onBookFeedbackFailure(int code, String message);
}
