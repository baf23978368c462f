/*
 * Checks three network rules. The first is how BaseObserver turns a response code or a thrown
 * error into success or a numeric failure code. The second is that a request refused for an
 * expired token is sent once more after a single refresh login. The third is which host's cookies
 * SessionStore puts in the cookie header. outcome subscribes to an Observable that emits at once,
 * so its result is set before it returns.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.Reply;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.GetGoodsInfoCallback;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import io.reactivex.Observable;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Runs the source through BaseObserver and returns "ok" plus the data on success, or only the
     * code on failure; the one-slot array lets the anonymous observer hand back a value.
     */
    private static String outcome(Observable<BaseEntity<Object>> source) {
        String[] result = new String[1];
        source.subscribe(new BaseObserver<Object>() {
            @Override
            protected void onSuccess(BaseEntity<Object> entity, long duration) {
                result[0] = "ok " + entity.getData();
            }

            @Override
            protected void onFailure(int code, String msg) {
                result[0] = String.valueOf(code);
            }
        });
        return result[0];
    }

    @Test
    public void baseObserverMapsCodesAndTransportErrors() {
        Gson gson = new Gson();
        // Gson reads the untyped number 7 as a Double, hence "ok 7.0"; a nonzero code such as 5
        // fails with that same code.
        assertEquals("ok 7.0", outcome(Observable.just(gson.fromJson("{\"code\":0,\"data\":7}", BaseEntity.class))));
        assertEquals("5", outcome(Observable.just(gson.fromJson("{\"code\":5,\"msg\":\"no\"}", BaseEntity.class))));
        // Each transport error must map to its own HttpErrCode constant; IOException is listed
        // after its subclasses ConnectException, SocketTimeoutException and UnknownHostException,
        // which keep their own codes, and IllegalStateException, matching none of them, gives
        // CODE_ERR_BASE.
        Object[][] errors = {
                {new ConnectException(), HttpErrCode.CODE_CONNECT_EXCEPTION},
                {new SocketTimeoutException(), HttpErrCode.CODE_TIMEOUT_EXCEPTION},
                {new UnknownHostException(), HttpErrCode.CODE_UNKNOWN_HOST_EXCEPTION},
                {new JsonSyntaxException("bad"), HttpErrCode.CODE_PARSE_EXCEPTION},
                {new HttpException(Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), ""))),
                        HttpErrCode.CODE_HTTP_EXCEPTION},
                {new IOException(), HttpErrCode.CODE_NETWORK_ERROR_EXCEPTION},
                {new IllegalStateException(), HttpErrCode.CODE_ERR_BASE},
        };
        for (Object[] error : errors) {
            assertEquals(String.valueOf(error[1]), outcome(Observable.error((Throwable) error[0])));
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestSentOnceMore() {
        StandInServer.start();
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The server is told this token has expired, and the session is set to send it.
        StandInServer.expireToken("expired-token");
        SessionStore.setToken("expired-token");
        // Counts are taken before the call because earlier tests may already have hit the same
        // endpoints.
        int goodsCalls = StandInServer.requestCount("/api-client/app/getQrCodeGoodsInfo");
        int logins = StandInServer.requestCount("/api-client/login/license");
        Reply<GoodsInfoEntity> reply = new Reply<>();
        VTBaseSDKManagerExt.getInstance().getQrCodeGoodsInfo(new GetGoodsInfoCallback() {
            @Override
            public void onGetGoodsInfoSuccess(GoodsInfoEntity goodsInfoEntity) {
                reply.ok(goodsInfoEntity);
            }

            @Override
            public void onGetGoodsInfoFail(int code, String message) {
                reply.fail(code, message);
            }
        });
        // the refresh login is refused, so the token stays expired and the retry's answer stands
        assertEquals("1001 token expired", reply.failure());
        // Two goods requests, the refused first and the single retry, and one login, the refresh
        // attempt.
        assertEquals(goodsCalls + 2, StandInServer.requestCount("/api-client/app/getQrCodeGoodsInfo"));
        assertEquals(logins + 1, StandInServer.requestCount("/api-client/login/license"));
        // Puts back token-1, the value Sdk.behindLicenceCheck also sets, so later requests are not
        // sent with the expired token.
        SessionStore.setToken("token-1");
    }

    @Test
    public void theFirstHostSavedGivesTheCookieHeader() {
        // Clearing primaryKey makes the next host saved the one whose cookies form the header;
        // with nothing saved, the header is empty.
        ReflectionHelpers.setStaticField(SessionStore.class, "primaryKey", null);
        assertEquals("", SessionStore.getCookieHeader());
        SessionStore.saveCookies("client.example", Arrays.asList(
                Cookie.parse(HttpUrl.get("http://client.example/"), "a=1"),
                Cookie.parse(HttpUrl.get("http://client.example/"), "b=2")));
        SessionStore.saveCookies("brs.example", Arrays.asList(
                Cookie.parse(HttpUrl.get("http://brs.example/"), "c=3")));
        // Cookies of brs.example, saved second, leave the header unchanged: it still holds
        // client.example's cookies joined by "; ".
        assertEquals("a=1; b=2", SessionStore.getCookieHeader());
        // Saving again for the first host replaces its list rather than adding to it, so only d=4
        // remains, while brs.example keeps its cookie under its own host.
        SessionStore.saveCookies("client.example", Arrays.asList(
                Cookie.parse(HttpUrl.get("http://client.example/"), "d=4")));
        assertEquals("d=4", SessionStore.getCookieHeader());
        // OkHttp's Cookie.toString puts attributes after ";", so only the name=value part is
        // compared.
        assertEquals("c=3", SessionStore.getCookies("brs.example").get(0).toString().split(";")[0]);
    }
}
