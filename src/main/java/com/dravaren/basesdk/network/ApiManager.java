package com.dravaren.basesdk.network;

import com.dravaren.basesdk.network.entity.ActivationCodeEntity;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.BookStateInfoEntity;
import com.dravaren.basesdk.network.entity.CommonConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

/**
 * Process-wide facade over the user, recognize, pay and book services; every call delegates to
 * exactly one of them and returns its Observable unchanged.
 */
public class ApiManager {
    private static final String TAG = "e";

    /**
     * 单例模式
     */
    private static class SingletonHolder {
        /**
         * Holder-class idiom: the instance is built on first getInstance() call, and class
         * initialization makes that construction happen once across threads.
         */
        private static final ApiManager INSTANCE = new ApiManager();
    }

    private UserService clientApi;
    private RecognizeService recognizeApi;
    private PayService payApi;
    private BookService bookApi;

    /**
     * All four services are created eagerly here, so constructing the singleton constructs every
     * service.
     */
    private ApiManager(){
        clientApi = new UserService();
        recognizeApi = new RecognizeService();
        payApi = new PayService();
        bookApi = new BookService();
    }

    public static ApiManager getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Token请求
     */
    public String getToken(){
        // Returns the token as a String synchronously; TokenRefreshInterceptor relies on this to
        // refresh inside a running request.
        return clientApi.executeLogin();
    }

    /**
     * 清除Token
     */
    public void clearToken(){
        // Delegates to fetchDeviceEdgeConfig; nothing in this method clears a stored token itself.
        clientApi.fetchDeviceEdgeConfig();
    }

    /**
     * 登录
     */
    public Observable<BaseEntity<LoginEntity>> login(String account, String pwd, String fabrication, String model){
        return clientApi.requestLogin(account, pwd, fabrication, model);
    }

    /**
     * 获取设备配置，端侧数据
     */
    public Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfig(){
        return clientApi.fetchDeviceConfig();
    }


    /**
     * 图像识别
     */
    public Observable<BaseEntity<RecognizeEntity>>recognize(HashMap<String, String> params, byte[] data, float lon, float lat){
        return recognizeApi.recognize(params, data, lon, lat);
    }

    /**
     * 书籍信息
     */
    public Observable<BaseEntity<BookInfoEntity>>getBookInfo(String bookId){
        return clientApi.getBookInfo(bookId);
    }

    /**
     * 检查版本更新
     * @param appVer       当前版本号
     */
    public Observable<BaseEntity<VersionCheckEntity>> checkVersion(String appVer){
        return clientApi.checkVersion(appVer);
    }

    /**
     * 绑定设备
     */
    public Observable<BaseEntity<String>>bindDevice(String deviceId, String bindCode, String fabrication){
        // Binding goes through queryConfig with the same three arguments in the same order.
        return clientApi.queryConfig(deviceId, bindCode, fabrication);
    }

    /**
     * 数据上报
     */
    public Observable<BaseEntity<Object>>submitData(String jsonRequestParams){
        return clientApi.submitJson(jsonRequestParams);
    }

    /**
     * 音频文件上传
     */
    public Observable<BaseEntity<Object>>uploadAudio(String jsonRequestParams, String audioSessionId, int sortId, byte[] dataBytes, String fBody){
        // Routed to submitFeedback; sortId and audioSessionId are passed through untouched.
        return clientApi.submitFeedback(jsonRequestParams, audioSessionId, sortId, dataBytes, fBody);
    }

    /**
     * 获取配置信息
     */
    public Observable<BaseEntity<CommonConfigEntity>>getCommonConfig(){
        return clientApi.getCommonConfig();
    }

    /**
     * 清除请求块
     */
    public void clearCache(){
        // Only the client and recognize services are cancelled; pay and book requests are left
        // running.
        clientApi.cancelAll();
        recognizeApi.cancelAll();
    }

    /**
     * 获取商品列表
     */
    public Observable<BaseEntity<GoodsInfoEntity>> getGoods(){
        return payApi.getGoods();
    }

    /**
     * 获取激活码
     */
    public Observable<BaseEntity<ActivationCodeEntity>> getActivationCodes(){
        return payApi.getActivationCode();
    }

    /**
     * 创建订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>> getPreOrder(final long  goodsId){
        // goodsId is a long here, while the other order lookups take String identifiers.
        return payApi.createPreOrder(goodsId);
    }

    /**
     * 根据订单号获取预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>> getPreOrderByNo(final String orderId){
        return payApi.getPreOrder(orderId);
    }

    /**
     * 创建激活订单
     */
    public Observable<BaseEntity<PayCodeOrderInfoEntity>>getPayCodeOrder(final String activationCode){
        return payApi.getPayCodeOrder(activationCode);
    }

    /**
     * 查询预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>>getPreOrderById(final String orderId){
        // getPreOrderById and getPreOrderByNo both take an orderId but hit different pay calls:
        // getPreOrderDetail versus getPreOrder.
        return payApi.getPreOrderDetail(orderId);
    }

    /**
     * 查询预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>>getPreOrderByUser(final String userId){
        // Looks up by user, not by order, via getPreOrderStatus.
        return payApi.getPreOrderStatus(userId);
    }

    /**
     * 获取支付状态
     */
    public Observable<BaseEntity<PayOrderStatusEntity>>getPayOrderStatus(String orderNo){
        return payApi.getPayOrderStatus(orderNo);
    }

    /**
     * 查询绘本状态
     */
    public Observable<BaseEntity<List<BookStateInfoEntity>>> getBookStates(final String bookId, final String userId, final String bookName){
        return bookApi.getBookStates(bookId, userId, bookName);
    }

    /**
     * 查询绘本反馈信息
     */
    public Observable<BaseEntity<List<BookFeedbackInfoEntity>>> getBookFeedbacks(final String bookId){
        return bookApi.getBookFeedbacks(bookId);
    }
}
