/*
 * Gives the rest of the SDK one shared entry point for its network calls, forwarding each to one
 * of four service objects created once in the private constructor. Login, token, device, version,
 * config, upload and book-info calls go to UserService, image recognition goes to
 * RecognizeService, goods, activation-code and order calls go to PayService, and picture-book
 * state and feedback queries go to BookService. Most methods return the service's Observable
 * untouched and add no scheduling, mapping or error handling of their own. No state is kept
 * besides the four service references, which are not reassigned after construction.
 */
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

public class ApiManager {
    private static final String TAG = "e";

    /**
     * 单例模式
     */
    private static class SingletonHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    private UserService userService;
    private RecognizeService recognizeService;
    private PayService payService;
    private BookService bookService;

    /**
     * Private so getInstance is the only way to obtain the manager; all four services are created
     * eagerly here, so the first getInstance call pays for every one of them.
     */
    private ApiManager(){
        userService = new UserService();
        recognizeService = new RecognizeService();
        payService = new PayService();
        bookService = new BookService();
    }

    public static ApiManager getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Token请求
     */
    public String getToken(){
        // Returns a plain String rather than an Observable, and TokenRefreshInterceptor calls it
        // on its own request thread and then reads the new token from SessionStore, so it relies
        // on this call having finished first.
        return userService.executeLogin();
    }

    /**
     * 清除Token
     */
    public void clearToken(){
        userService.fetchDeviceEdgeConfig();
    }

    /**
     * 登录
     */
    public Observable<BaseEntity<LoginEntity>> login(String account, String pwd, String fabrication, String model){
        return userService.requestLogin(account, pwd, fabrication, model);
    }

    /**
     * 获取设备配置，端侧数据
     */
    public Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfig(){
        return userService.fetchDeviceConfig();
    }


    /**
     * 图像识别
     */
    public Observable<BaseEntity<RecognizeEntity>>recognize(HashMap<String, String> params, byte[] data, float lastPreX, float lastPreY){
        // The parameter map, image bytes and the two previous coordinates are handed over
        // unchanged; any encoding or validation happens inside RecognizeService.
        return recognizeService.recognize(params, data, lastPreX, lastPreY);
    }

    /**
     * 书籍信息
     */
    public Observable<BaseEntity<BookInfoEntity>>getBookInfo(String bookId){
        return userService.getBookInfo(bookId);
    }

    /**
     * 检查版本更新
     * @param appVer       当前版本号
     */
    public Observable<BaseEntity<VersionCheckEntity>> checkVersion(String appVer){
        return userService.checkVersion(appVer);
    }

    /**
     * 绑定设备
     */
    public Observable<BaseEntity<String>>bindDevice(String deviceId, String bindCode, String fabrication){
        return userService.queryConfig(deviceId, bindCode, fabrication);
    }

    /**
     * 数据上报
     */
    public Observable<BaseEntity<Object>>submitData(String jsonRequestParams){
        return userService.submitJson(jsonRequestParams);
    }

    /**
     * 音频文件上传
     */
    public Observable<BaseEntity<Object>>uploadAudio(String deviceType, String deviceId, int feedbackType, byte[] dataBytes, String content){
        // Routed to submitFeedback; all arguments are passed through untouched.
        return userService.submitFeedback(deviceType, deviceId, feedbackType, dataBytes, content);
    }

    /**
     * 获取配置信息
     */
    public Observable<BaseEntity<CommonConfigEntity>>getCommonConfig(){
        return userService.getCommonConfig();
    }

    /**
     * 清除请求块
     */
    public void clearCache(){
        // Only userService and recognizeService are told to cancel; requests made through
        // payService or bookService are not touched here.
        userService.cancelAll();
        recognizeService.cancelAll();
    }

    /**
     * 获取商品列表
     */
    public Observable<BaseEntity<GoodsInfoEntity>> getGoods(){
        return payService.getGoods();
    }

    /**
     * 获取激活码
     */
    public Observable<BaseEntity<ActivationCodeEntity>> getActivationCodes(){
        return payService.getActivationCode();
    }

    /**
     * 创建订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>> getPreOrder(final long  goodsId){
        // The pre-order methods map to differently named service calls: getPreOrder creates an
        // order from a goods id, getPreOrderByNo calls payService.getPreOrder, getPreOrderById
        // calls getPreOrderDetail and getPreOrderByUser calls getPreOrderStatus with a user id,
        // all yielding PreOrderInfoEntity.
        return payService.createPreOrder(goodsId);
    }

    /**
     * 根据订单号获取预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>> getPreOrderByNo(final String orderId){
        return payService.getPreOrder(orderId);
    }

    /**
     * 创建激活订单
     */
    public Observable<BaseEntity<PayCodeOrderInfoEntity>>getPayCodeOrder(final String activationCode){
        return payService.getPayCodeOrder(activationCode);
    }

    /**
     * 查询预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>>getPreOrderById(final String orderId){
        return payService.getPreOrderDetail(orderId);
    }

    /**
     * 查询预订单
     */
    public Observable<BaseEntity<PreOrderInfoEntity>>getPreOrderByUser(final String userId){
        return payService.getPreOrderStatus(userId);
    }

    /**
     * 获取支付状态
     */
    public Observable<BaseEntity<PayOrderStatusEntity>>getPayOrderStatus(String orderNo){
        return payService.getPayOrderStatus(orderNo);
    }

    /**
     * 查询绘本状态
     */
    public Observable<BaseEntity<List<BookStateInfoEntity>>> getBookStates(final String token, final String isbn, final String openId){
        // The token is supplied by the caller here rather than taken from a session inside this
        // class.
        return bookService.getBookStates(token, isbn, openId);
    }

    /**
     * 查询绘本反馈信息
     */
    public Observable<BaseEntity<List<BookFeedbackInfoEntity>>> getBookFeedbacks(final String openId){
        return bookService.getBookFeedbacks(openId);
    }
}
