package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.BookInfoEntity;

/**
 * Results of a book info request: the entity on success, or a code and message on failure.
 */
public interface BookInfoCallback {
    /**
     * May arrive off the main thread; VTBRSDKManager posts it to the main handler.
     */
    void onGetBookSuccess(BookInfoEntity bookInfoEntity);

    void onGetBookFail(int code, String message);
}
