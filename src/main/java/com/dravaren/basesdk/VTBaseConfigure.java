/*
 * Holds process-wide SDK settings in static fields. The UDID type is copied into DeviceIdentity
 * only when a manager attaches or initializes, so set it before that. The device ID and brand
 * overrides go straight to DeviceIdentity.
 */
package com.dravaren.basesdk;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.deviceid.DeviceIdentity;

public class VTBaseConfigure {
    private static UdidType udidType = UdidType.DRAVAREN_ID;

    public static UdidType getUdidType() {
        return udidType;
    }

    public static void setUdidType(UdidType udidType) {
        VTBaseConfigure.udidType = udidType;
    }

    public static void customizeDeviceID(String customDeviceId) {
        DeviceIdentity.setDeviceIdOverride(customDeviceId);
    }

    public static void customizeDeviceBrand(String customBrand) {
        DeviceIdentity.setProductNameOverride(customBrand);
    }

    public static boolean fingerDdEnable = true;

    /**
     * Answers from the manager's recognizer rather than from the static field below.
     */
    public static boolean isFingerDdEnable() {
        return VTBaseSDKManager.getInstance().isFingerDdEnable();
    }

    public static void setFingerDdEnable(boolean fingerDdEnable) {

        VTBaseConfigure.fingerDdEnable = fingerDdEnable;
    }
}
