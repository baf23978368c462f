/*
 * Calls the main API for login, device and edge config, book info, record and feedback submission,
 * version checks and common config. requestLogin saves its four login arguments in fields so that
 * executeLogin can later repeat the same login synchronously and refresh the token in
 * SessionStore. Several methods read the token from SessionStore when called and wrap the Retrofit
 * Observable with the inherited observe. executeLogin and fetchDeviceEdgeConfig use Retrofit Calls
 * directly instead. The client keeps cookies through SessionCookieJar and has no token-refresh
 * interceptor.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.api.MainService;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.cookie.SessionCookieJar;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.CommonConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceEdgeConfigEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** 用户登录、设备信息获取、事件提交接口 */
class UserService extends ObjectLoader {
    private static final String TAG = "b";

    private static final String BASE_URL = ServerUrls.getApiBaseUrl();
    /**
     * The four fields hold the arguments of the last requestLogin; license and appCode start as
     * "", while deviceId and sign stay null until then.
     */
    private String license;
    private String appCode;
    private String deviceId;
    private String sign;

    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private MainService api;

    UserService() {
        license = "";
        appCode = "";

        httpClient =
                new OkHttpClient.Builder()
                        .callTimeout(15, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .cookieJar(new SessionCookieJar())
                        .build();

        retrofit =
                new Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(httpClient)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        api = retrofit.create(MainService.class);
    }

    /**
     * Blocks the calling thread, so it must not run on the Android main thread. It returns
     * whatever token SessionStore then holds: the new one on success, and the previous one or ""
     * otherwise, since an I/O failure is only logged.
     */
    String executeLogin() {
        Call<BaseEntity<LoginEntity>> call = api.loginByLicense(license, appCode, deviceId, sign);

        Response<BaseEntity<LoginEntity>> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, e.getMessage());
        }

        if (response != null) {
            handleLoginResponse(response);
        }
        return SessionStore.getToken();
    }

    /**
     * Only HTTP 200 with body code 0 updates the token and openId; other HTTP statuses are ignored
     * without a log, and a non-zero body code is logged. No other login field, such as the QR
     * code, is stored here.
     */
    private void handleLoginResponse(Response<BaseEntity<LoginEntity>> response) {
        // 成功登录
        if (response.code() == 200) {
            BaseEntity<LoginEntity> resp = response.body();
            if (resp == null) {
                LogUtils.e(TAG, "body is null");
            } else if (resp.getCode() == 0) {
                SessionStore.setToken(resp.getData().getToken());
                SessionStore.setOpenId(resp.getData().getOpenId());
            } else {
                LogUtils.e(TAG, "code=" + resp.getCode() + ", msg=" + resp.getMsg());
            }
        }
    }

    /**
     * Fire-and-forget: the finger-read value in SessionStore is set from getHuibenUrl only when
     * the body has code 0 and non-null data. Every other outcome leaves it unchanged, and failures
     * are only logged.
     */
    void fetchDeviceEdgeConfig() {
        LogUtils.d(TAG, "");
        api.getEdgeConfig(SessionStore.getToken(), SessionStore.getOpenId())
                .enqueue(
                        new Callback<BaseEntity<DeviceEdgeConfigEntity>>() {
                            @Override
                            public void onResponse(
                                    Call<BaseEntity<DeviceEdgeConfigEntity>> call,
                                    Response<BaseEntity<DeviceEdgeConfigEntity>> response) {
                                // 成功获取它
                                if (response.code() == 200) {
                                    BaseEntity<DeviceEdgeConfigEntity> resp = response.body();
                                    if (null == resp) {
                                        return;
                                    }

                                    if (resp.getCode() == 0 && resp.getData() != null) {
                                        SessionStore.setFingerRead(resp.getData().getHuibenUrl());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(
                                    Call<BaseEntity<DeviceEdgeConfigEntity>> call, Throwable t) {
                                LogUtils.d(TAG, "#getDeviceEdgeConfig occur exception: " + t.toString());

                            }
                        });
    }

    /**
     * As in RecognizeService, only queued calls are cancelled and running ones continue.
     */
    void cancelAll() {
        LogUtils.d(TAG, "");
        if (httpClient == null) return;
        for (okhttp3.Call call : httpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }

    /**
     * The second argument is stored as appCode and sent in that position. The fields are
     * overwritten before the request is made, so executeLogin reuses them even if this login
     * fails.
     */
    Observable<BaseEntity<LoginEntity>> requestLogin(
            String license, String androidId, String deviceId, String sign) {
        this.license = license;
        this.appCode = androidId;
        this.deviceId = deviceId;
        this.sign = sign;
        return observe(api.loginByLicenseAsync(license, androidId, deviceId, sign));
    }

    Observable<BaseEntity<DeviceConfigEntity>> fetchDeviceConfig() {
        return observe(api.getDeviceConfig(SessionStore.getToken()));
    }

    Observable<BaseEntity<BookInfoEntity>> getBookInfo(String barcode) {
        return observe(api.getBookInfo(SessionStore.getToken(), barcode));
    }

    Observable<BaseEntity<Object>> submitJson(String body) {
        // The body is sent as given with a UTF-8 JSON media type and is not checked for valid
        // JSON.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        return observe(api.submitBookRecord(SessionStore.getToken(), requestBody));
    }

    Observable<BaseEntity<VersionCheckEntity>> checkVersion(String version) {
        return observe(api.checkVersion(SessionStore.getToken(), version));
    }

    /**
     * Sends no token; code, newLicense and appId go straight to the request.
     */
    Observable<BaseEntity<String>> queryConfig(String code, String newLicense, String appId) {
        return observe(api.getLicense(code, newLicense, appId));
    }

    /**
     * The feedback type is sent as a decimal string. The image part is named from the current time
     * in milliseconds.
     */
    Observable<BaseEntity<Object>> submitFeedback(
            String deviceType, String deviceId, int feedbackType, byte[] imgBytes, String feedbackMsg) {
        // Text parts are added first in this order, then the image part. setType applies to the
        // whole body, so calling it after the text parts still makes every part form data. Neither
        // a token nor a cookie header is sent.
        MultipartBody.Builder logBuilder = new MultipartBody.Builder();
        logBuilder.addFormDataPart("deviceType", deviceType);
        logBuilder.addFormDataPart("userDeviceId", deviceId);
        logBuilder.addFormDataPart("feedBackType", feedbackType + "");
        logBuilder.addFormDataPart("content", feedbackMsg);

        String filename = System.currentTimeMillis() + ".jpg";
        RequestBody imageRequestBody = RequestBody.create(MediaType.parse("image/jpg"), imgBytes);
        logBuilder.setType(MultipartBody.FORM).addFormDataPart("image", filename, imageRequestBody);
        MultipartBody requestBody = logBuilder.build();
        return observe(api.submitFeedback(requestBody));
    }

    Observable<BaseEntity<CommonConfigEntity>> getCommonConfig() {
        return observe(api.getCommonConfig());
    }
}
