/*
 * Activates the app against a license server and then keeps checking the session in the
 * background. GetLicense posts the license and a device id as JSON. On success it stores the
 * returned license and token through SharedPrefsUtil; otherwise it maps the status text to an EC_
 * code. StartHeart reads that stored token and, if one exists, posts it on a timer, turning
 * replies into listener calls. Both methods share one OkHttp client, and every listener call runs
 * on OkHttp's background thread.
 */
package com.jallanex.bantong.utils;

import android.content.Context;

import com.dravaren.basesdk.deviceid.DeviceIdentity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LicenseManager {
    public static final int     EC_NO_ERROR = 0x00000000;
    public static final int     EC_UNKNOWN_ERROR = 0xffff0000;
    /**
     * EC_INTERNET_ERROR also covers a reply that cannot be read or parsed.
     */
    public static final int     EC_INTERNET_ERROR = 0xffff0002;
    public static final int     EC_LICENSE_INVALID = 0xffff0001; //激活码错误
    public static final int     EC_QUOTA_EXCEEDED = 0xffff0102; //使用数量达到上限
    public static final int     EC_EVENT_INVALID = 0xffff0101; //事件激活码错误
    public static final int     EC_TOKEN_INVALID = 0xffff0103; //token非法

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private static int          failCounter = 0;
    /**
     * Read once at class load; the bantong.server system property overrides the default host, and
     * each request appends its own path.
     */
    private static final String mServerUrl = System.getProperty("bantong.server", "https://cloud.example");
    private static OkHttpClient client = new OkHttpClient();
    private static String       mTaken = "";

    private static String getDeviceID(Context context) {
        // The returned id is sent with the license in the login request.
        return DeviceIdentity.getDeviceId(context);
    }

    /*
    回传数据如下：
    {
        “status”:”ok”,
          “data”｛
              “token”:”xxxxxx”,
              “license”:”xxxxxx”
          ｝
    }
    其他状态：
    {“status”:”quota exceeded”}
    {“status”:”event invalid”}
    {“status”:”license invalid”, “msg”:”xxxxxx”}

    @param listener, [OUT]
    @return false -- 输入参数非法，或出现异常
    */
    public static boolean GetLicense(Context context, String license, ILicenseManager listener) {
        // Returns true once the request is queued; the outcome arrives only through the listener,
        // on a background thread.
        String url = mServerUrl + "/v2/account/login";

        try {
            JSONObject jasonObject = new JSONObject();
            try {
                jasonObject.put("license", license);
                jasonObject.put("deviceid", getDeviceID(context));
            }catch (Exception e) {
                e.printStackTrace();
                // If building the body fails, the method returns false before any request is sent,
                // and the listener is never called.
                return false;
            }

            String posData = jasonObject.toString();

            post(url, posData, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure gives an empty license and EC_INTERNET_ERROR with no
                    // message.
                    listener.onGetLicense("", EC_INTERNET_ERROR, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String strVal = response.body().string();
                        JSONObject jo = new JSONObject(strVal);
                        String status = jo.getString("status");
                        if (status.equals("ok")) {
                            // data is read as a string and then parsed again, which works whether
                            // the server sends a nested object or JSON text.
                            JSONObject data = new JSONObject(jo.getString("data"));
                            String t = data.getString("token");
                            String lic = data.getString("license");

                            // Both values are stored before the listener is called, so the
                            // listener sees them saved; StartHeart later reads this token.
                            SharedPrefsUtil.setKeyMjLicense(context, lic);
                            SharedPrefsUtil.setKeyMjToken(context, t);

                            listener.onGetLicense(lic, EC_NO_ERROR, "");
                        } else {
                            // Any status not matched below stays EC_UNKNOWN_ERROR. Only license
                            // invalid carries a message, and if its msg field is missing, the
                            // catch reports EC_INTERNET_ERROR instead.
                            int errcode = EC_UNKNOWN_ERROR;
                            String errmsg = "";
                            if (status.equals("event invalid")) {
                                errcode = EC_EVENT_INVALID;
                            } else if (status.equals("quota exceeded")) {
                                errcode = EC_QUOTA_EXCEEDED;
                            } else if (status.equals("license invalid")) {
                                errcode = EC_LICENSE_INVALID;
                                errmsg = jo.getString("msg");
                            }

                            listener.onGetLicense("", errcode, errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors, including a missing status or data field, are reported the
                        // same way as a network failure.
                        listener.onGetLicense("", EC_INTERNET_ERROR, "");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void StartHeart(ILicenseManagerHeartbeat listener, Context context) {
        final String token = SharedPrefsUtil.getKeyMjToken(context);
        // With no token saved by GetLicense, no heartbeat is scheduled.
        if (token.equals("")) {
            return;
        }
        String url = mServerUrl + "/v2/account/heartbeat";
        // The task captures the token read now, so a later login does not change what it sends.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject jasonObject = new JSONObject();
                    try {
                        jasonObject.put("token", token);
                    } catch (Exception e) {
                        // If put fails, the body is an empty object and the request is still sent.
                        e.printStackTrace();
                    }

                    String posData = jasonObject.toString();
                    post(url, posData, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String strVal = response.body().string();
                                JSONObject jo = new JSONObject(strVal);
                                String status = jo.getString("status");
                                // Only these three status values lead to a listener call; any
                                // other status does nothing.
                                if (status.equals("token invalid")) {
                                    listener.onTokenInvalid();
                                } else if (status.equals("license") || status.equals("push")) {
                                    JSONObject data = new JSONObject(jo.getString("data"));
                                    // Every field must be present and id must be an integer; a
                                    // missing field throws, and the notice is dropped in the
                                    // catch.
                                    HeartbeatMsg msg = new HeartbeatMsg(
                                            data.getString("title"),
                                            data.getString("content"),
                                            data.getString("confirm"),
                                            data.getString("confirmUrl"),
                                            data.getString("cancel"),
                                            data.getString("cancelUrl"),
                                            data.getInt("id")
                                    );

                                    // A license status goes to onLicenseInvalid and a push status
                                    // to onPushMsg, with the same message shape.
                                    if (status.equals("license")) {
                                        listener.onLicenseInvalid(msg);
                                    } else {
                                        listener.onPushMsg(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Each call creates its own Timer with its own thread, and the method keeps no handle to
        // it, so repeated calls add independent heartbeats.
        Timer timer = new Timer();
        // The first beat comes after 20 seconds, then one every 180 seconds (3 minutes), timed
        // with fixed delay from the start of the previous run.
        timer.schedule(timerTask, 20000, 180000);
    }

    private static Call post(String url, String json, Callback callback) {
        // Sends the JSON text as a UTF-8 application/json body, then enqueues the call
        // asynchronously on the shared client.
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);

        return call;
    }

}
