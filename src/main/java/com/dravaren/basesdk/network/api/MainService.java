/*
 * Declares the Retrofit endpoints for app and device configuration, license login, license lookup,
 * feedback and book records. Most methods return an RxJava Observable that emits a BaseEntity
 * wrapper. loginByLicense and getEdgeConfig return a Retrofit Call instead, which the caller runs
 * itself with execute or enqueue. Several endpoints send a token header, and the LoginEntity that
 * both license logins return carries a token field.
 */
package com.dravaren.basesdk.network.api;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.CommonConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceEdgeConfigEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths are relative, so Retrofit resolves each one against the base URL of the Retrofit instance
 * that builds this interface. loginByLicense and loginByLicenseAsync call the same login/license
 * path with the same four query parameters and differ only in return type. submitBookRecord is the
 * only method that adds fixed JSON Content-Type and Accept headers. getBookInfo places its id
 * argument into the path segment rather than the query.
 */
public interface MainService {

    /**
     * APP配置参数
     */
    @GET("app/commonOperatingConfig")
    public Observable<BaseEntity<CommonConfigEntity>> getCommonConfig();

    /**
     * 将用户反馈提交到服务端
     */
    @POST("userFeedBack")
    public Observable<BaseEntity<Object>> submitFeedback(@Body RequestBody requestBodyWrapper);

    /**
     * 设备配置参数
     */
    @GET("device/deviceConfigParameters")
    public Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfig(@Header("token") String tokenHeader);

    /**
     * APP版本检测
     */
    @GET("app/version/check")
    public Observable<BaseEntity<VersionCheckEntity>> checkVersion(@Header("token") String tokenHeader, @Query("version") String versionParam);

    /**
     * 根据license登录（同步调用）
     */
    @GET("login/license")
    Call<BaseEntity<LoginEntity>> loginByLicense(@Query("license") String license, @Query("appCode") String appCode, @Query("version") String version,@Query("sdkVersion") String sdkVersion);


    /**
     * 获取边端配置信息
     */
    @GET("device/edgeconfig")
    Call<BaseEntity<DeviceEdgeConfigEntity>> getEdgeConfig(@Header("token")String tokenHeader, @Query("openId") String openIdParam);

    /**
     * 用户点书记录提交到服务器端
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("record/book")
    Observable<BaseEntity<Object>> submitBookRecord(@Header("token") String tokenHeader, @Body RequestBody requestBodyWrapper);

    /**
     * 根据license登录（异步调用）
     */
    @GET("login/license")
    Observable<BaseEntity<LoginEntity>> loginByLicenseAsync(@Query("license") String license, @Query("appCode") String appCode, @Query("version") String version, @Query("sdkVersion") String sdkVersion);


    /**
     * 获取授权码
     */
    @GET("app/getLicense")
    Observable<BaseEntity<String>> getLicense(@Query("QRCodeId") String qrCodeIdParam, @Query("machineId") String machineIdParam,
                                              @Query("machineType") String machineTypeParam);

    // 从服务器获取书籍信息
    @GET("book/query/{id}")
    Observable<BaseEntity<BookInfoEntity>> getBookInfo(@Header("token") String tokenHeader, @Path("id") String idParam );
}
