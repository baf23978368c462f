/*
 * Watches each response for a JSON code of 1001 and, on seeing one, logs in again synchronously,
 * then replays the original request with fresh token and Cookie headers taken from SessionStore.
 * intercept gets the body from readBodyString, which buffers it and decodes a copy so the caller
 * can still read the response, and isTokenExpired parses that copy. The retrying flag, shared by
 * all calls on this instance, stops a call that arrives during a refresh from starting another
 * one. Each call is replayed at most once, and the replay's response is returned whatever its
 * code.
 */
package com.dravaren.basesdk.network.interceptor;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 自动刷新Token,并重新请求数据的拦截器
 */
public class TokenRefreshInterceptor implements Interceptor {
    private static final String TAG = "a";

    /**
     * True only while refreshToken runs; a call that sees an expired token meanwhile (including
     * the login request, if it passes through this interceptor) returns its own response instead
     * of refreshing again.
     */
    private volatile boolean retrying = false;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Null for compressed, non-text, zero-length or undecodable bodies, all of which
        // isTokenExpired treats as not expired.
        String responseBody = readBodyString(response);

        if (isTokenExpired(responseBody)) {
            if(retrying){
                return response;//避免多次重复请求
            }
            retrying = true;
            LogUtils.d(TAG, "自动刷新Token,然后重新请求数据");
            try {
                //同步请求方式，获取最新的Token
                refreshToken();
            } finally {
                // Cleared in finally so that a login which throws does not leave every later
                // expired response unrefreshed.
                retrying = false;
            }
            //使用新的Token，创建新的请求
            Request newRequest = chain.request()
                    .newBuilder()
                    .removeHeader("token")
                    .removeHeader("Cookie")
                    .addHeader("token", SessionStore.getToken())
                    .addHeader("Cookie", SessionStore.getCookieHeader())
                    .build();
            //重新请求
            response.close();
            // The first response is released before the replay, and the replay's response goes
            // back to the caller even if it also carries 1001.
            return chain.proceed(newRequest);
        }
        return response;
    }

    private String readBodyString(final Response response) throws IOException {

        String bodyString = null;

        // Read the request response body
        final ResponseBody body = response.body();
        final long contentLength = body.contentLength();
        // 有压缩编码时不读取内容
        if (hasEncoding(response.headers())) {
            return bodyString;
        }

        // Read content body
        final BufferedSource source = body.source();
        // Buffer the entire body.
        source.request(Long.MAX_VALUE);
        // Buffering the whole body in the source lets a clone be decoded without consuming it, so
        // the caller later reads the same bytes.
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = body.contentType();
        if (null != contentType) {
            try {
                // The Content-Type charset is used, defaulting to UTF-8; a charset the platform
                // doesn't support makes the method give up and return null.
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException ignored) {
                return bodyString;
            }
        }

        // Read request or response body as text.
        if (isPlainText(buffer)) {
            if (0 != contentLength) {
                // clone() reads a copy and leaves the buffered body for the caller; an unknown
                // length of -1 still reaches here, and only a declared 0 is skipped.
                bodyString = buffer.clone().readString(charset);
            }
        }
        return bodyString;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 是否是Token过期
     */
    private boolean isTokenExpired(String responseJsonString) {
        // Starting from a blank instance keeps code at 0 when Gson throws, so unparsable text
        // counts as not expired.
        ResponseCode code = new ResponseCode();
        try {
            Gson gson = new Gson();
            // For example, {"code":1001,"msg":"x"} gives true, while JSON without a code field
            // leaves it at 0 and gives false.
            code = gson.fromJson(responseJsonString, ResponseCode.class);
        } catch (JsonParseException exception) {
            exception.printStackTrace();
        }
        // 空内容解析结果为null
        return code != null && code.getCode() == 1001;
    }

    /**
     * Gson fills code by reflection from the JSON code field and ignores every other field.
     */
    class ResponseCode {
        private int code;

        public int getCode() {
            return code;
        }
    }

    /**
     * Logs, then calls getToken on the current thread, so the intercepted request waits until
     * login returns; intercept ignores the returned string.
     */
    private String refreshToken() {
        Log.w(TAG, "refreshToken");
        return ApiManager.getInstance().getToken();
    }

    private boolean hasEncoding(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return null != contentEncoding && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * Checks at most 16 code points within the first 64 bytes: any control character other than
     * whitespace, such as a NUL byte, means binary, while tab, newline and carriage return pass. A
     * multi-byte character cut off by the end of the copied prefix makes readUtf8CodePoint throw
     * EOFException, which also counts as binary.
     */
    private static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

}
