/*
 * Wraps ApiManager REST calls for app features outside recognition: version checks, device
 * binding, reading records, feedback, configuration, goods, order payment and book lookups. Each
 * public method starts a request and subscribes a BaseObserver. Its onSuccess passes the data
 * unwrapped from the response envelope to the matching listener method, and onFailure passes the
 * error code and message. A null listener is skipped, so the result is dropped. Device and product
 * IDs come from DeviceIdentity, and session values from SessionStore, at call time. initialize
 * must run before any method that reads the stored Context.
 */
package com.dravaren.basesdk;

import android.content.Context;

import com.dravaren.basesdk.api.BookFeedbackInfoCallback;
import com.dravaren.basesdk.api.BookStateInfoCallback;
import com.dravaren.basesdk.api.CommonConfigCallback;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.GetGoodInfoCallback;
import com.dravaren.basesdk.api.GetGoodsInfoCallback;
import com.dravaren.basesdk.api.GetOrderStateCallback;
import com.dravaren.basesdk.api.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.api.PreOrderCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.api.UploadReadRecordCallback;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.deviceid.DeviceIdStore;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.ActivationCodeEntity;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;
import com.dravaren.basesdk.network.entity.BookStateInfoEntity;
import com.dravaren.basesdk.network.entity.CommonConfigEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import java.lang.ref.WeakReference;
import java.util.List;

public class VTBaseSDKManagerExt {

    private static final String TAG = "VTBaseSDKManagerExt";

    /**
     * Weak Context set by initialize; getLicense and userFeedback read it to resolve the device
     * ID, and getLicense reads it again when its request succeeds.
     */
    private WeakReference<Context> mContextRefs;

    private VTBaseSDKManagerExt() {
    }

    private static class InstanceHolder {
        private static final VTBaseSDKManagerExt instance = new VTBaseSDKManagerExt();
    }

    public static VTBaseSDKManagerExt getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Stores the Context and pushes the configured UDID type into DeviceIdentity, the same step
     * VTBaseSDKManager.attach performs, so this class can resolve device IDs without that manager.
     */
    public void initialize(Context context) {
        mContextRefs = new WeakReference<>(context);
        DeviceIdentity.setUdidType(VTBaseConfigure.getUdidType());
    }

    /**
     * Sends the app version string to checkVersion; success hands the VersionCheckEntity to
     * onVerCheckSuccess.
     */
    public void appVerCheck(String appVersion, final VersionCheckCallback listener) {
        ApiManager.getInstance().checkVersion(appVersion).subscribe(new BaseObserver<VersionCheckEntity>() {
            @Override
            protected void onSuccess(BaseEntity<VersionCheckEntity> response, long duration) {
                if (listener != null) {
                    listener.onVerCheckSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                // Error code and message come straight from BaseObserver's failure path; this
                // class adds no mapping or retry.
                if (listener != null) {
                    listener.onVerCheckFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Device and product IDs are captured before the request, so the ID saved on success is
     * exactly the one that was sent with the binding.
     */
    public void getLicense(String payLoad, final QRCodeAuthCallback listener) {
        final String deviceId = DeviceIdentity.getDeviceId(mContextRefs.get());
        final String productId = DeviceIdentity.getProductId();
        // The payload string goes unchanged to bindDevice alongside the two IDs; the string
        // returned on success goes to onQRCodeAuthSuccess.
        ApiManager.getInstance().bindDevice(payLoad, deviceId, productId).subscribe(new BaseObserver<String>() {
            @Override
            protected void onSuccess(BaseEntity<String> response, long duration) {
                // Persists only after the server accepts the binding, so a failed bind leaves the
                // stored ID untouched; the Context is read from the weak reference again here,
                // after the request.
                DeviceIdStore.saveDeviceId(mContextRefs.get(), deviceId);
                if (listener != null) {
                    listener.onQRCodeAuthSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onQRCodeAuthFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Passes the record string unchanged to submitData; the response body is ignored, and success
     * carries no data.
     */
    public void uploadReadRecord(String record, final UploadReadRecordCallback listener) {
        ApiManager.getInstance().submitData(record).subscribe(new BaseObserver<Object>() {
            @Override
            protected void onSuccess(BaseEntity<Object> response, long duration) {
                if (listener != null) {
                    listener.onUploadReadRecordSuccess();
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onUploadReadRecordFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Uploads the raw bytes as audio tagged with the product and device IDs, a fixed value of 1
     * and an empty trailing string; only success or failure reaches the listener.
     */
    public void userFeedback(byte[] inputData, final FeedbackCallback listener) {
        final String productId = DeviceIdentity.getProductId();
        final String deviceId = DeviceIdentity.getDeviceId(mContextRefs.get());
        ApiManager.getInstance().uploadAudio(productId, deviceId, 1, inputData, "").subscribe(new BaseObserver<Object>() {
            @Override
            protected void onSuccess(BaseEntity<Object> response, long duration) {
                if (listener != null) {
                    listener.onFeedbackSuccess();
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onFeedbackFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Fetches the shared configuration with no parameters and forwards the CommonConfigEntity.
     */
    public void getCommonConfig(final CommonConfigCallback listener) {
        ApiManager.getInstance().getCommonConfig().subscribe(new BaseObserver<CommonConfigEntity>() {
            @Override
            protected void onSuccess(BaseEntity<CommonConfigEntity> response, long duration) {
                if (listener != null) {
                    listener.onGetCommonConfigSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onGetCommonConfigFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Plural-named variant: calls getGoods and reports a GoodsInfoEntity through
     * GetGoodsInfoCallback; getQrCodeGoodInfo below calls a different endpoint.
     */
    public void getQrCodeGoodsInfo(final GetGoodsInfoCallback listener) {
        ApiManager.getInstance().getGoods().subscribe(new BaseObserver<GoodsInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<GoodsInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onGetGoodsInfoSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onGetGoodsInfoFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Singular-named variant: calls getActivationCodes and reports an ActivationCodeEntity rather
     * than goods data.
     */
    public void getQrCodeGoodInfo(final GetGoodInfoCallback listener) {
        ApiManager.getInstance().getActivationCodes().subscribe(new BaseObserver<ActivationCodeEntity>() {
            @Override
            protected void onSuccess(BaseEntity<ActivationCodeEntity> response, long duration) {
                if (listener != null) {
                    listener.onGetGoodInfoSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onGetGoodInfoFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Requests a pre-order for a numeric product ID. This method, both app-pay methods and
     * aliCodePay share PreOrderCallback, so the listener cannot tell from the callback which
     * method produced the result.
     */
    public void createOrder(long productId, final PreOrderCallback listener) {
        ApiManager.getInstance().getPreOrder(productId).subscribe(new BaseObserver<PreOrderInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PreOrderInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onPreOrderSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onPreOrderFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Looks up pre-order data by order number through getPreOrderByNo.
     */
    public void weChatAppPay(String orderNo, final PreOrderCallback listener) {
        ApiManager.getInstance().getPreOrderByNo(orderNo).subscribe(new BaseObserver<PreOrderInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PreOrderInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onPreOrderSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onPreOrderFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Takes a goods ID, not an order number, and returns a PayCodeOrderInfoEntity through its own
     * callback type, unlike the other payment methods.
     */
    public void weChatCodePay(String goodsId, final PayCodeOrderInfoCallback listener) {
        ApiManager.getInstance().getPayCodeOrder(goodsId).subscribe(new BaseObserver<PayCodeOrderInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PayCodeOrderInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onPayCodeOrderInfoSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onPayCodeOrderInfoFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Passes the order number to getPreOrderById, so the same kind of string reaches a different
     * endpoint than in weChatAppPay.
     */
    public void aliAppPay(String orderNo, final PreOrderCallback listener) {
        ApiManager.getInstance().getPreOrderById(orderNo).subscribe(new BaseObserver<PreOrderInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PreOrderInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onPreOrderSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onPreOrderFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Sends the goods number to getPreOrderByUser; the result arrives as a PreOrderInfoEntity,
     * like the app-pay calls.
     */
    public void aliCodePay(String goodsNo, final PreOrderCallback listener) {
        ApiManager.getInstance().getPreOrderByUser(goodsNo).subscribe(new BaseObserver<PreOrderInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PreOrderInfoEntity> response, long duration) {
                if (listener != null) {
                    listener.onPreOrderSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onPreOrderFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Queries payment status by goods number; each call issues a new getPayOrderStatus request,
     * and this class keeps no order state between calls.
     */
    public void getOrderState(String goodsNo, final GetOrderStateCallback listener) {
        ApiManager.getInstance().getPayOrderStatus(goodsNo).subscribe(new BaseObserver<PayOrderStatusEntity>() {
            @Override
            protected void onSuccess(BaseEntity<PayOrderStatusEntity> response, long duration) {
                if (listener != null) {
                    listener.onGetOrderStateSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onGetOrderStateFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Token and openId are read from SessionStore when the call is made, so a scan before login
     * sends whatever the session holds; success delivers a list of BookStateInfoEntity.
     */
    public void scanIsbn(String isbn, final BookStateInfoCallback listener) {
        final String token = SessionStore.getToken();
        final String openId = SessionStore.getOpenId();
        ApiManager.getInstance().getBookStates(token, isbn, openId).subscribe(new BaseObserver<List<BookStateInfoEntity>>() {
            @Override
            protected void onSuccess(BaseEntity<List<BookStateInfoEntity>> response, long duration) {
                if (listener != null) {
                    listener.onScanIsbnSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onScanIsbnFail(errorCode, errorMsg);
                }
            }
        });
    }

    public void bookFeedback(final BookFeedbackInfoCallback listener) {
        // Uses only the openId from SessionStore, with no token, and returns a list of feedback
        // entries.
        final String openId = SessionStore.getOpenId();
        ApiManager.getInstance().getBookFeedbacks(openId).subscribe(new BaseObserver<List<BookFeedbackInfoEntity>>() {
            @Override
            protected void onSuccess(BaseEntity<List<BookFeedbackInfoEntity>> response, long duration) {
                if (listener != null) {
                    listener.onBookFeedbackSuccess(response.getData());
                }
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onBookFeedbackFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Returns a fixed base address for online book resources that does not depend on any session
     * or configuration.
     */
    public String getResourceUrl() {
        return "https://files.resources.example/tis/netBook";
    }
}
