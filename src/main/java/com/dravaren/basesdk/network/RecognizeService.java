/*
 * Uploads an image with extra form fields to the recognition server and returns the result as an
 * Observable wrapped by the inherited observe. Its client has an 8-second call timeout, shorter
 * than the 15 seconds used by the other services, retries on connection failure and adds a
 * TokenRefreshInterceptor. The token and cookie header come from SessionStore when each request is
 * built. cancelAll cancels requests still waiting in the dispatcher queue.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.api.RecognizeApi;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.network.interceptor.TokenRefreshInterceptor;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** 识别服务接口 */
class RecognizeService extends ObjectLoader {
    private static final String TAG = "a";
    private static final String BASE_URL = ServerUrls.getBrsBaseUrl();

    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private RecognizeApi api;

    RecognizeService() {
        httpClient = new OkHttpClient.Builder()
                .callTimeout(8, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new TokenRefreshInterceptor())
                .build();

        retrofit =
                new Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(httpClient)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        LogUtils.d(TAG, "BASE_URL： " + BASE_URL);

        api = retrofit.create(RecognizeApi.class);
    }

    /**
     * Builds one multipart form: an image part named from the current time in milliseconds plus
     * ".jpg", then one text part per extendInfo entry in HashMap iteration order, which is not
     * fixed. extendInfo must not be null. The last preview coordinates travel as separate api
     * arguments, not form parts.
     */
    Observable<BaseEntity<RecognizeEntity>> recognize(
            HashMap<String, String> extendInfo, byte[] imgBytes, float lastPreX,
            float lastPreY) {
        MultipartBody.Builder imgBuilder = new MultipartBody.Builder();
        String filename = System.currentTimeMillis() + ".jpg";
        RequestBody imageRequestBody = RequestBody.create(MediaType.parse("image/jpg"), imgBytes);
        imgBuilder.setType(MultipartBody.FORM).addFormDataPart("image", filename, imageRequestBody);
        for (Map.Entry<String, String> entry : extendInfo.entrySet()) {
            imgBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        MultipartBody requestBody = imgBuilder.build();
        return observe(api.recognize(SessionStore.getToken(), SessionStore.getCookieHeader(),
                requestBody, lastPreX, lastPreY));
    }

    /**
     * Only queued calls are cancelled; calls the dispatcher has already started are not in
     * queuedCalls and keep running.
     */
    void cancelAll() {
        if (httpClient == null) return;
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }
}
