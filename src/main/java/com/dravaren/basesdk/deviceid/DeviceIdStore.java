/*
 * Keeps the first usable device id written under the deviceId key and returns it on later loads.
 */
package com.dravaren.basesdk.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Persists a device id in the "dravaren" preferences. The stripped placeholder MAC
 * "020000000000" is treated as no id.
 */
public class DeviceIdStore {

    /**
     * Writes only when nothing is stored or the stored value is the placeholder, so the first real
     * id wins; the new value itself is not checked.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dravaren", Context.MODE_PRIVATE);
        String currentDeviceId = sharedPreferences.getString("deviceId", null);
        if (currentDeviceId == null || isInvalidDeviceId(currentDeviceId))
            sharedPreferences.edit().putString("deviceId", deviceId).apply();
    }

    @Nullable
    public static String loadDeviceId(Context context) {
        String deviceId = context.getSharedPreferences("dravaren", Context.MODE_PRIVATE).getString("deviceId", null);
        // Null for both a missing key and the placeholder.
        return isInvalidDeviceId(deviceId) ? null : deviceId;
    }

    private static boolean isInvalidDeviceId(String deviceId) {
        // Calling equals on the literal keeps a null argument false instead of throwing.
        return "020000000000".equals(deviceId);
    }
}
