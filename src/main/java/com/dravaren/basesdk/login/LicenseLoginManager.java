/*
 * Logs in with a license string in two asynchronous network steps and reports the outcome through
 * an InitializeCallback. init first turns the license into login parameters through the native
 * generator and then logs in. On login success it stores the token, openId and QR code in
 * SessionStore, and it fetches device config unless an earlier run already finished. Only a
 * successful device-config fetch sets the initialized flag, and release clears it. The context and
 * callback fields are replaced on each init and read again inside the handlers.
 */
package com.dravaren.basesdk.login;

import android.content.Context;
import android.util.ArrayMap;

import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.deviceid.DeviceIdStore;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;

/**
 * 授权码登录策略
 */
public class LicenseLoginManager implements LoginInitializer {
    private static final String TAG = "b";
    private Context context;
    private boolean initialized = false;
    private InitializeCallback callback;
    /**
     * Filled by generateLoginInfo under the keys license, appCode and deviceId, and read both when
     * the login request is built and again on login success.
     */
    private ArrayMap<String, String> licenseParams = new ArrayMap<>();

    @Override
    public void init(Context context, String license, InitializeCallback callback) {
        this.context = context;
        this.callback = callback;

        boolean success = generateLoginInfo(context, license);
        if (!success) {
            LogUtils.e(TAG, "generate login info error");
            if (callback != null) {
                callback.onInitFail(-1, "generate login info error");
            }
        }

        // 登录
        ApiManager
            .getInstance()
            .login(licenseParams.get("license"), licenseParams.get("appCode"),
                DeviceIdentity.getDeviceId(context), "2.1.3")
            .subscribe(new BaseObserver<LoginEntity>() {
                @Override
                protected void onSuccess(BaseEntity<LoginEntity> resp, long responseTime) {
                    // Session values are stored before the expiry check, so they are kept even
                    // when init then fails with code 311.
                    SessionStore.setToken(resp.getData().getToken());
                    SessionStore.setOpenId(resp.getData().getOpenId());
                    SessionStore.setQrCode(resp.getData().getQrCode());
                    if (resp.getData().isActiveExpired()) {
                        if (callback != null) {
                            callback.onInitFail(311, "此授权码已过试用期");
                        }
                    } else {
                        // An unexpired login records the finger-read value as the active state,
                        // and SessionStore.isActiveState is true only when it is 0.
                        SessionStore.setActiveState(resp.getData().getFingerRead());
                        DeviceIdStore.saveDeviceId(LicenseLoginManager.this.context, licenseParams.get("deviceId"));
                        // 已完成初始化时，直接回调成功状态
                        if (initialized && LicenseLoginManager.this.callback != null) {
                            LicenseLoginManager.this.callback.onInitSuccess();
                        } else {
                            fetchDeviceConfig();
                        }
                    }
                }

                @Override
                protected void onFailure(int code, String msg) {
                    LogUtils.d(TAG, "authLicenseSync# errMsg=" + msg);
                    if (callback != null) {
                        callback.onInitFail(code, msg);
                    }
                }
            });
    }

    /**
     * Runs only after a successful, unexpired login. A response counts as success only with code 0
     * and non-null data; anything else reports -2, and transport failures pass their own code and
     * message through.
     */
    private void fetchDeviceConfig() {
        ApiManager.getInstance().getDeviceConfig().subscribe(new BaseObserver<DeviceConfigEntity>() {
            @Override
            protected void onSuccess(BaseEntity<DeviceConfigEntity> resp, long responseTime) {
                if (resp.getCode() == 0 && resp.getData() != null) {
                    // 设定服务器下发的配置值
                    DeviceConfig.setConfig(resp.getData());

                    // The config is stored before clearToken and before the flag is set, so a
                    // success callback always finds the new config in place.
                    ApiManager.getInstance().clearToken();
                    // 设置初始化标志并回调
                    initialized = true;
                    if (callback != null) {
                        callback.onInitSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onInitFail(-2, "get device params error");
                    }
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onInitFail(code, msg);
                }
            }
        });
    }

    /**
     * The login is no longer held: the next init logs in again in full, device config included.
     */
    @Override
    public void release() {
        initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Expects the native result to hold at least two '|'-separated fields, and one without a '|'
     * makes infos[1] throw. For example "L|A" gives license "L" and appCode "A". The raw device
     * info, not a generated value, is kept as deviceId.
     */
    private boolean generateLoginInfo(Context context, String license) {
        String deviceInfo = DeviceIdentity.getDeviceInfo(context);
        String programInfo = DeviceIdentity.getProductId();

        String auth = LicenseGenerator.getInstance().generateLicense(license, deviceInfo, programInfo);
        String[] infos = auth.split("\\|");
        licenseParams.put("license", infos[0]);
        licenseParams.put("appCode", infos[1]);
        licenseParams.put("deviceId", deviceInfo);
        return true;
    }
}
