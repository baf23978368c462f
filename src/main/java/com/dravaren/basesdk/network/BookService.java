/*
 * Builds its own OkHttp client and Retrofit instance on the cloud base URL and returns book state
 * and feedback lookups as Observables wrapped by the inherited observe. It uses a SessionCookieJar
 * rather than a token-refresh interceptor, and its calls take the token and openId as arguments
 * instead of reading SessionStore.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.network.api.BookApi;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.cookie.SessionCookieJar;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;
import com.dravaren.basesdk.network.entity.BookStateInfoEntity;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** 书籍状态与反馈服务接口 */
public class BookService extends ObjectLoader {
    private static final String TAG = RecognizeService.class.getSimpleName();
    /**
     * Read once when the class is initialized, so later ServerUrls changes do not reach this base
     * URL.
     */
    private static final String BASE_URL = ServerUrls.getCloudBaseUrl();

    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private BookApi api;

    BookService() {
        // Each call is capped at 15 seconds overall and retried on connection failure, and cookies
        // are kept through SessionCookieJar.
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

        api = retrofit.create(BookApi.class);
    }

    /**
     * The token and openId come from the caller, not from SessionStore.
     */
    Observable<BaseEntity<List<BookStateInfoEntity>>> getBookStates(
            String token, String isbn, String openId) {
        return observe(api.getBookStateByIsbn(token, isbn, openId));
    }

    /**
     * Only the openId is sent; no token goes with this request.
     */
    Observable<BaseEntity<List<BookFeedbackInfoEntity>>> getBookFeedbacks(String openId) {
        return observe(this.api.getBookFeedback(openId));
    }
}
