/*
 * Connects OkHttp's cookie handling to SessionStore: cookies from each response are stored under
 * the response's host and read back under the request's host.
 */
package com.dravaren.basesdk.network.cookie;

import com.dravaren.basesdk.login.session.SessionStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie管理，按host存取
 */
public class SessionCookieJar implements CookieJar {
    private static final String TAG = "a";
    private final Map<String, List<Cookie>> cookieStore = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The key is the host alone, so paths and ports don't separate entries, while a subdomain
        // counts as a different key.
        SessionStore.saveCookies(url.host(), cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return SessionStore.getCookies(url.host());
    }
}
