package com.dravaren.basesdk.network.api;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for the recognition endpoint; the token and cookie go in headers, the image
 * data in the body, and the previous point's coordinates as query parameters.
 */
public interface RecognizeApi {
    /**
     * 识别书本
     *
     * @param tokenHeader 请求头中的token
     * @param cookiesHeader 请求头中的cookies
     * @param requestBodyWrapper 请求体
     * @param lastPreX 上次识别的点X坐标
     * @param lastPreY 上次识别的点Y坐标
     * @return 识别结果
     */
    @POST("recognize")
    public Observable<BaseEntity<RecognizeEntity>> recognize(@Header("token") String tokenHeader,
                                                             @Header("Cookie") String cookiesHeader, @Body RequestBody requestBodyWrapper,
                                                             @Query("lastPreX") float lastPreX, @Query("lastPreY") float lastPreY);

}
