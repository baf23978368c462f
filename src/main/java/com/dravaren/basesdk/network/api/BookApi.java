/*
 * Declares two Retrofit GET endpoints for book data. Each returns an RxJava Observable that emits
 * a BaseEntity wrapping a list: feedback entries looked up by openId, and book states looked up by
 * a scanned ISBN, which also sends a token header.
 */
package com.dravaren.basesdk.network.api;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;
import com.dravaren.basesdk.network.entity.BookStateInfoEntity;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface BookApi {

    /**
     * 从服务端获取书籍反馈信息
     */
    @GET("user/book/bookFeedBack")
    public Observable<BaseEntity<List<BookFeedbackInfoEntity>>> getBookFeedback(@Query("openId") String openIdParam);

    /**
     * 根据扫描的isbn获取书籍状态
     */
    @GET("user/book/scanIsbn")
    public Observable<BaseEntity<List<BookStateInfoEntity>>> getBookStateByIsbn(@Header("token") String tokenHeader, @Query("isbn") String isbnParam, @Query("openId") String openIdParam);
}
