package com.dravaren.basesdk.network.api;

import com.dravaren.basesdk.network.entity.ActivationCodeEntity;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for goods, orders and payment; every method sends both the token header and
 * the Cookie header, and order-level calls identify the order only by the orderId query parameter.
 */
public interface PayApi {

    /**
     * 获取商品信息
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @return Observable<BaseEntity<GoodsInfoEntity>>
     */
    @POST("app/getQrCodeGoodsInfo")
    Observable<BaseEntity<GoodsInfoEntity>> getGoodsInfo(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader);

    /**
     * 创建订单
     *
     * @param tokenHeader     tokenHeader
     * @param cookieHeader    cookieHeader
     * @param goodsIdParam    goodsIdParam
     * @param goodsCountParam goodsCountParam
     * @return Observable<BaseEntity<PreOrderInfoEntity>>
     */
    @POST("payment/createOrder")
    Observable<BaseEntity<PreOrderInfoEntity>> createOrder(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                           @Query("goodsId") long goodsIdParam, @Query("goodsCount") int goodsCountParam);

    /**
     * 微信APP支付
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @param orderIdParam orderIdParam
     */
    @POST("payment/wxAppPay")
    Observable<BaseEntity<PreOrderInfoEntity>> payWithWechatApp(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                                @Query("orderId") String orderIdParam);

    /**
     * 微信Code支付
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @param orderIdParam orderIdParam
     */
    @POST("payment/wxCodePay")
    Observable<BaseEntity<PayCodeOrderInfoEntity>> payWithWechatCode(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                                     @Query("orderId") String orderIdParam);

    /**
     * 支付宝APP支付
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @param orderIdParam orderIdParam
     */
    @POST("payment/aliAppPay")
    Observable<BaseEntity<PreOrderInfoEntity>> payWithAlipayApp(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                                @Query("orderId") String orderIdParam);

    /**
     * 支付宝Code支付
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @param orderIdParam orderIdParam
     */
    @POST("payment/aliCodePay")
    Observable<BaseEntity<PreOrderInfoEntity>> payWithAlipayCode(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                                 @Query("orderId") String orderIdParam);

    /**
     * 支付状态查询
     *
     * @param tokenHeader  tokenHeader
     * @param cookieHeader cookieHeader
     * @param orderIdParam orderIdParam
     */
    @POST("payment/getOrderState")
    Observable<BaseEntity<PayOrderStatusEntity>> getPayOrderState(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader,
                                                                  @Query("orderId") String orderIdParam);

    // 获取激活码信息
    @GET("app/getQrCodeInfo")
    Observable<BaseEntity<ActivationCodeEntity>> getActivationCodeInfo(@Header("token") String tokenHeader, @Header("Cookie") String cookieHeader);
}
