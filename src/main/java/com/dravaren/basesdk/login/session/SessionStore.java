/*
 * Holds process-wide session state in static fields: cookie lists per URL, plus the token, openId,
 * QR code, finger-read value and active state set after login. The token and openId getters turn
 * null into an empty string, while the QR code and finger-read getters may return null. The cookie
 * header is always built from the first URL ever saved.
 */
package com.dravaren.basesdk.login.session;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SessionStore {
    private static final String TAG = "a";

    /**
     * Set by the first saveCookies call and not changed afterward, so getCookieHeader reads
     * cookies for that URL only.
     */
    private static String primaryKey = null;
    private static Map<String, List<Cookie>> cookies = new HashMap<>();

    private static volatile String token = null;
    private static volatile String openId = null;
    private static String fingerRead = null;
    private static int activeState = -1;
    private static String qrCode = null;

    public static void saveCookies(String url, List<Cookie> list) {
        if (primaryKey == null) {
            primaryKey = url;
        }

        // Saving for a URL that already has a list replaces it entirely; the old and new lists are
        // not merged.
        if (cookies.get(url) != null) {
            cookies.remove(url);
        }

        cookies.put(url, list);
    }

    public static List<Cookie> getCookies(String url) {
        List<Cookie> cs = cookies.get(url);
        // An unknown URL, including a null primaryKey before any save, gives a new empty list,
        // because HashMap accepts a null key.
        return cs == null ? new ArrayList<Cookie>() : cs;
    }

    public static String getCookieHeader() {
        List<Cookie> cookies = getCookies(primaryKey);
        if (cookies.isEmpty()) return "";

        return buildCookieHeader(cookies);
    }

    private static String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        // Joins name=value pairs with "; ", so cookies a=1 and b=2 give "a=1; b=2"; attributes
        // such as path or expiry are left out.
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    public static String getToken() {
        return token == null ? "" : token;
    }

    public static void setToken(String token) {
        SessionStore.token = token;
    }

    public static String getOpenId() {
        return openId == null ? "" : openId;
    }

    public static void setOpenId(String openId) {
        SessionStore.openId = openId;
    }

    @Nullable
    public static String getQrCode() {
        return qrCode;
    }

    public static void setQrCode(String qrCode) {
        SessionStore.qrCode = qrCode;
    }

    @Nullable
    public static String getFingerRead() {
        return fingerRead;
    }

    public static void setFingerRead(String fingerRead) {
        SessionStore.fingerRead = fingerRead;
    }

    public static void setActiveState(int activeState) {
        SessionStore.activeState = activeState;
    }

    public static boolean isActiveState() {
        // Only 0 counts as active; the initial -1 and every other value do not.
        return activeState == 0;
    }
}
