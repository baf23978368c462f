/*
 * Reads the device's Wi-Fi MAC address and normalizes it to uppercase hex without colons.
 * getMacAddress picks one of three sources by API level; each returns colon-separated text, the
 * placeholder value, or in some cases null or an empty string, and only null is replaced by the
 * placeholder before normalizing.
 */
package com.dravaren.basesdk.deviceid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class MacAddress {
    static String getMacAddress(Context context) {
        // Below API 23 the address comes from WifiManager, at exactly 23 from the wlan0 sysfs
        // file, and from 24 on from the wlan0 NetworkInterface.
        String mac = null;
        // The source depends on API level.
        if (Build.VERSION.SDK_INT < 23) {
            mac = getWifiMacAddress(context);
        } else if (Build.VERSION.SDK_INT < 24) {
            mac = getMacFromFile();
        } else {
            mac = getMacFromInterface();
        }
        if (mac == null) {
            mac = "02:00:00:00:00:00";
        }
        // An empty string passes through unchanged; six colon-separated pairs become twelve
        // uppercase hex characters.
        return mac.replace(":", "").toUpperCase();
    }

    /**
     * Returns the placeholder when there is no context or WifiManager, but null when connection
     * info is missing or its lookup threw, leaving the caller to substitute the placeholder.
     */
    private static String getWifiMacAddress(Context context) {
        if (context == null) {
            return "02:00:00:00:00:00";
        }
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return "02:00:00:00:00:00";
        }
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = manager.getConnectionInfo();
        } catch (Exception e) {
            // treated as no connection info
        }
        if (wifiInfo == null) {
            return null;
        }
        String wifiMac = wifiInfo.getMacAddress();
        if (!TextUtils.isEmpty(wifiMac)) {
            // Locale.ENGLISH keeps the case mapping independent of the default locale.
            wifiMac = wifiMac.toUpperCase(Locale.ENGLISH);
        }
        return wifiMac;
    }

    /**
     * Returns the first line of the wlan0 sysfs address file, the placeholder when reading throws
     * IOException, or null when the file is empty.
     */
    private static String getMacFromFile() {
        BufferedReader br;
        File file;
        String mac = "02:00:00:00:00:00";
        try {
            file = new File("/sys/class/net/wlan0/address");
            br = new BufferedReader(new FileReader(file));
            mac = br.readLine();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * The first interface named wlan0, compared case-insensitively, decides the result: a null or
     * empty hardware address yields an empty string, otherwise colon-separated pairs; no wlan0 or
     * any exception gives the placeholder.
     */
    private static String getMacFromInterface() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X formats a negative byte as its unsigned value, so -1 becomes FF, always
                    // two digits.
                    res1.append(String.format("%02X:", b));
                }

                // Drops the trailing colon left after the last byte.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
}
