/*
 * Front door for licensing and frame recognition: a lazily created singleton that loads the native
 * K12SDK library when the class is loaded. It keeps a weak Context from attach and hands work to a
 * LicenseLoginManager and a RecognizeManager. Call attach before initialize, because initialize
 * and the device-ID getters call get() on the stored reference. Login reports back through this
 * object's onInitSuccess or onInitFail, which configure recognition and then forward to the
 * caller's callback. Frame and book calls are dropped with a warning until login reports
 * initialized.
 */
package com.dravaren.basesdk;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.login.LicenseLoginManager;
import com.dravaren.basesdk.login.LoginInitializer;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;
import com.dravaren.basesdk.recognize.RecognizeManager;
import com.dravaren.basesdk.recognize.Recognizer;

import java.lang.ref.WeakReference;

public class VTBaseSDKManager implements InitializeCallback {

    private static final String TAG = "VTBaseSDKManager";

    private static final Object lock = new Object();

    /**
     * Weak so that holding the manager does not keep the caller's Context alive; get() returns
     * null once the Context is collected.
     */
    private WeakReference<Context> mContextRefs;

    private LoginInitializer mLoginPresenter;
    private Recognizer mRecognizePresenter;
    private FingerDetectCallback mFingerDetectCb;
    private RecognizeCallback mRecognizeCb;
    private InitializeCallback mInitCallback;

    public VTBaseSDKManager() {
        mLoginPresenter = new LicenseLoginManager();
        mRecognizePresenter = new RecognizeManager();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that construction happen once across threads.
     */
    private static class InstanceHolder {
        private static final VTBaseSDKManager instance = new VTBaseSDKManager();
    }

    static {
        System.loadLibrary("K12SDK");
    }

    public static VTBaseSDKManager getInstance() {
        return InstanceHolder.instance;
    }

    public void setFingerDebugCb(FingerDebugCallback fingerDebugCb) {
    }

    /**
     * Copies the configured UDID type at this moment, so VTBaseConfigure.setUdidType must run
     * before attach to affect device IDs.
     */
    public void attach(Context context) {
        DeviceIdentity.setUdidType(VTBaseConfigure.getUdidType());
        mContextRefs = new WeakReference<>(context);
    }

    /**
     * Releases login and stops recognition. Drops the init callback so that late login results
     * reach no caller, and clears the API cache. The Context reference is kept.
     */
    public void detach() {
        mLoginPresenter.release();
        mRecognizePresenter.stop();
        mInitCallback = null;
        ApiManager.getInstance().clearCache();
    }

    public void initialize(String licenseKey, InitializeCallback initCb) {
        // Null or empty keys only log and return, and the callback is never invoked in that case.
        if (licenseKey == null || TextUtils.isEmpty(licenseKey)) {
            LogUtils.e(TAG, "mLicense is null or empty");
            return;
        }
        mInitCallback = initCb;
        // Recognition starts as soon as login begins, not after it succeeds; configure runs only
        // once onInitSuccess arrives.
        mLoginPresenter.init(mContextRefs.get(), licenseKey, this);
        mRecognizePresenter.start();
    }

    @Override
    public void onInitFail(int code, String msg) {
        if (mInitCallback != null) {
            mInitCallback.onInitFail(code, msg);
        }
    }

    @Override
    public void onInitSuccess() {
        mRecognizePresenter.configure();
        if (mInitCallback != null) {
            mInitCallback.onInitSuccess();
        }
    }

    public void recognizeFrame(byte[] frame) {
        if (!mLoginPresenter.isInitialized()) {
            LogUtils.w(TAG, "mInitFlag is false, can't start recognize");
            return;
        }
        mRecognizePresenter.processFrame(frame);
    }

    public void getBookInfo(String isbn, BookInfoCallback bookInfoCallback) {
        if (!mLoginPresenter.isInitialized()) {
            LogUtils.w(TAG, "mInitFlag is false, can't start recognize");
            return;
        }
        mRecognizePresenter.fetchBookInfo(isbn, bookInfoCallback);
    }

    public void setRecognizeCallback(RecognizeCallback recognizeCb) {
        mRecognizePresenter.setRecognizeCallback(recognizeCb);
    }

    public void setFingerDetectCallback(FingerDetectCallback fingerDetectCb) {
        mRecognizePresenter.setFingerDetectCallback(fingerDetectCb);
    }

    public void setupBookId(int bookId) {
        mRecognizePresenter.setBookId(bookId);
    }

    public void setupManualBookId(int bookId) {
        mRecognizePresenter.setPendingBookId(bookId);
    }

    public void setupFingerPointOffset(int offsetWidth, int offsetHeight) {
        mRecognizePresenter.setImageOffset(offsetWidth, offsetHeight);
    }

    public void reRecognize() {
        mRecognizePresenter.markStateReset();
    }

    /**
     * Delegates to the recognizer's mixPointIds and may return null.
     */
    @Nullable
    public int[] getAvailableFDFrameIndexes(float[][] points, int[] timestamps, float scale, float ratio) {
        return mRecognizePresenter.mixPointIds(points, timestamps, scale, ratio);
    }

    @Nullable
    public String getReadRecordQRUrl() {
        // Builds the URL by appending openId and deviceId query parameters to the stored
        // finger-read string from the session.
        return SessionStore.getFingerRead()
                + "&openId=" + SessionStore.getOpenId()
                + "&deviceId=" + DeviceIdentity.getDeviceId(mContextRefs.get());
    }

    @Nullable
    public String getDeviceID() {
        return DeviceIdentity.getDeviceId(mContextRefs.get());
    }

    @Nullable
    public String getOpenID() {
        return SessionStore.getOpenId();
    }

    @Nullable
    public String getQrCode() {
        return SessionStore.getQrCode();
    }

    boolean isFingerDdEnable() {
        return mRecognizePresenter.isLocationEnabled();
    }
}
