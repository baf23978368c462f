/*
 * Produces identifiers for this device and app: a device id, a product id built from build
 * properties, and the app version. getDeviceId prefers an id already saved through DeviceIdStore,
 * then a value set with setDeviceIdOverride, and only then builds one from the udid type set by
 * setUdidType. The udid type and both overrides are static, so every caller in the process shares
 * them.
 */
package com.dravaren.basesdk.deviceid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.common.utils.LogUtils;

public class DeviceIdentity {

  private static final String TAG = "a";
  private static boolean isDemo = false;
  private static UdidType udidType;
  private static String deviceIdOverride;
  private static String productNameOverride;


  public DeviceIdentity() {

  }




  public static void setUdidType(UdidType udidType) {
    DeviceIdentity.udidType = udidType;
  }

    /**
     * Returns the versionName of the app's own package, or null when the package lookup fails or
     * anything else is thrown.
     */
    public static String getAppVersion(Context context) {
      PackageManager manager = context.getPackageManager();
      try {
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        String version = info.versionName;
        return version;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        return null;
      } catch (Throwable e) {
        return null;
      }
    }


  /**
   * Each of the three loadDeviceId calls reads preferences again; the computed fallback is not
   * saved here, so it is rebuilt on each call.
   */
  @Nullable
  public static  String getDeviceId(Context context) {
    LogUtils.d(TAG,"deviceID=" + DeviceIdStore.loadDeviceId(context));
    if (DeviceIdStore.loadDeviceId(context) != null) {
      return DeviceIdStore.loadDeviceId(context);
    }
    if (null != deviceIdOverride) {
      return deviceIdOverride;
    }
    return getDeviceIdByType(context, udidType);
  }

  /**
   * The id built from the configured udid type alone, whatever is stored or overridden.
   */
  public static String getDeviceInfo(Context context) {
    return getDeviceIdByType(context, udidType);
  }

  public static void setDeviceIdOverride(String deviceId) {
    deviceIdOverride = deviceId;
  }

  public static void setProductNameOverride(String productName) {
    productNameOverride = productName;
  }

  /**
   * Requires setUdidType first, since switching on a null enum throws NullPointerException; any
   * type other than MAC_ADDRESS and SERIAL_NUMBER gives the MAC and ANDROID_ID joined by an
   * underscore.
   */
  private static String getDeviceIdByType(Context context, UdidType type) {
    String deviceId;
    switch (type) {
      case MAC_ADDRESS:
        deviceId = MacAddress.getMacAddress(context);
        break;
      case SERIAL_NUMBER:
        deviceId = getSerialNumber();
        break;
      default:
        deviceId = (MacAddress.getMacAddress(context) + "_" + getAndroidId(context));
        break;
    }
    return deviceId;
  }

  private static String getModel(){
    return Build.MODEL.replaceAll(" ", "").toLowerCase();
  }


  /**
   * An override wins; otherwise models containing rk312x use Build.ID and all others Build.BRAND,
   * joined to the model by an underscore, each lowercased with spaces removed.
   */
  public static String getProductId() {
    if (null != productNameOverride) {
      return productNameOverride;
    }

    String phone_type = getModel().replaceAll(" ", "").toLowerCase();
    if (phone_type.contains("rk312x")) {
        return isDemo ? "DEMO_I6s" : (Build.ID.replaceAll(" ", "").toLowerCase()
                + "_"
                + Build.MODEL
                .replaceAll(" ", "")
                .toLowerCase());
    }else{
        return isDemo ? "USB_A3" : (Build.BRAND.replaceAll(" ", "").toLowerCase()
                + "_"
                + Build.MODEL
                .replaceAll(" ", "")
                .toLowerCase());
    }
  }

  /**
   * Reads Settings.Secure.ANDROID_ID through the app's ContentResolver.
   */
  private static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  /**
   * From API 26 Build.getSerial is used, which throws SecurityException without the needed
   * phone-state permission; that and any other exception leave the result as unknown, while
   * earlier versions read Build.SERIAL.
   */
  @SuppressLint("MissingPermission")
  private static String getSerialNumber() {
    String serial = "unknown";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        serial = Build.getSerial();
      } else {
        serial = android.os.Build.SERIAL;
      }
    } catch (Exception e) {
      // keep "unknown" when the serial cannot be read
    }

    return serial;
  }
}
