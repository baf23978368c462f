/*
 * Sends billing requests: goods and activation-code lookups, order creation, payment-order fetches
 * by trade number, and order status. Each call reads the current token and cookie header from
 * SessionStore when it is made, so it relies on a prior login having filled them. Every call's
 * Retrofit Observable is wrapped with the inherited observe. The client adds a
 * TokenRefreshInterceptor and no cookie jar, so cookies are passed as an explicit header argument.
 */
package com.dravaren.basesdk.network;

import android.util.Log;

import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.api.PayApi;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.entity.ActivationCodeEntity;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.network.interceptor.TokenRefreshInterceptor;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** 计费服务接口 */
public class PayService extends ObjectLoader {
    /**
     * The same API base URL that UserService uses, fixed when the class is initialized.
     */
    private static final String BASE_URL = ServerUrls.getApiBaseUrl();
    /**
     * Public and set per instance from the runtime class's simple name, so a subclass logs under
     * its own name.
     */
    public final String TAG = getClass().getSimpleName();

    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private PayApi api;

    public PayService() {
        Log.e(TAG, "PayService: " + BASE_URL);
        httpClient =
            new OkHttpClient.Builder()
                .callTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new TokenRefreshInterceptor())
                .retryOnConnectionFailure(true)
                .build();

        retrofit =
            new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(PayApi.class);
    }

    /**
     * Before login the token and cookie header are both empty strings, since the SessionStore
     * getters turn null or missing values into "".
     */
    Observable<BaseEntity<GoodsInfoEntity>> getGoods() {
        return observe(api.getGoodsInfo(SessionStore.getToken(), SessionStore.getCookieHeader()));
    }

    Observable<BaseEntity<ActivationCodeEntity>> getActivationCode() {
        return observe(api.getActivationCodeInfo(SessionStore.getToken(),
            SessionStore.getCookieHeader()));
    }

    Observable<BaseEntity<PreOrderInfoEntity>> createPreOrder(long goodsId) {
        // The trailing argument 1 is the same for every order created here; only goodsId varies.
        return observe(api.createOrder(SessionStore.getToken(), SessionStore.getCookieHeader(), goodsId, 1));
    }

    /**
     * This and the next three methods take the same token, cookie and trade-number arguments but
     * call different payment endpoints; the api method called, not this method's name, decides
     * which.
     */
    Observable<BaseEntity<PreOrderInfoEntity>> getPreOrder(String outTradeNo) {
        return observe(api.payWithWechatApp(SessionStore.getToken(),
            SessionStore.getCookieHeader(),
            outTradeNo));
    }

    Observable<BaseEntity<PayCodeOrderInfoEntity>> getPayCodeOrder(String outTradeNo) {
        return observe(api.payWithWechatCode(SessionStore.getToken(),
            SessionStore.getCookieHeader(),
            outTradeNo));
    }

    Observable<BaseEntity<PreOrderInfoEntity>> getPreOrderDetail(String tradeNo) {
        return observe(api.payWithAlipayApp(SessionStore.getToken(),
            SessionStore.getCookieHeader(),
            tradeNo));
    }

    Observable<BaseEntity<PreOrderInfoEntity>> getPreOrderStatus(String tradeNo) {
        return observe(api.payWithAlipayCode(SessionStore.getToken(),
            SessionStore.getCookieHeader(),
            tradeNo));
    }

    Observable<BaseEntity<PayOrderStatusEntity>> getPayOrderStatus(String tradeNo) {
        return observe(api.getPayOrderState(SessionStore.getToken(),
            SessionStore.getCookieHeader(),
            tradeNo));
    }
}
