/*
 * Asks a server for the latest app version and reports, through an Android Handler, whether it is
 * newer than the installed build. checkUpdate sends an asynchronous GET with a shared OkHttp
 * client and returns false at once. The real answer arrives later as a message whose what is
 * INTENT_APP_UPDATE_EVENT and whose obj is a Result. A network failure and any parse error both
 * yield a Result with no update.
 */
package com.jallanex.bantong.utils;

import android.os.Handler;
import android.os.Message;

import com.jallanex.bantong.BuildConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CheckVersion {
    /**
     * Read once when the class loads; the bantong.server system property overrides the default
     * host.
     */
    private static final String mServerUrl = System.getProperty("bantong.server", "http://app.example");
    private static OkHttpClient client = new OkHttpClient();

    /**
     * A non-static inner class, so each Result holds a reference to the CheckVersion instance that
     * created it.
     */
    public class Result {
        public boolean  mUpdate;
        public String   mUrl;

        public Result(boolean update, String url) {
            mUpdate = update;
            mUrl = url;
        }
    }

    public static final int INTENT_APP_UPDATE_EVENT = 0xff0008;

    public  boolean checkUpdate(Handler handler) {
        String url = mServerUrl + "/version/APP/version.json";
        get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = INTENT_APP_UPDATE_EVENT;
                // On a failed request, the handler gets no update and an empty link.
                message.obj = new Result(false, "");
                message.setTarget(handler);
                message.sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean update = false;
                String strVal = response.body().string();
                String[] newVs;
                try {
                    JSONObject jo = new JSONObject(strVal);
                    String v = jo.getString("version");

                    // Versions are compared part by part as integers. For example, server 1.10.0
                    // against installed 1.9.3: the first parts match, then 10 > 9 sets update to
                    // true and the loop stops. If all parts are equal, update stays false.
                    newVs = v.split("\\.");
                    String[] oldVs = BuildConfig.VERSION_NAME.split("\\.");
                    // The first part that differs decides.
                    for (int i = 0; i < newVs.length; ++i) {
                        int newPart = Integer.parseInt(newVs[i]);
                        // Reaching a part that the installed version lacks, or a part that is not
                        // numeric, throws; the catch below then leaves update false.
                        int oldPart = Integer.parseInt(oldVs[i]);
                        if (newPart != oldPart) {
                            update = newPart > oldPart;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = Message.obtain();
                message.what = INTENT_APP_UPDATE_EVENT;
                // The link sent back is the server base URL, not a value taken from the response.
                message.obj = new Result(update, mServerUrl);
                message.setTarget(handler);
                message.sendToTarget();
            }
        });

        // The return value carries no result; callers must wait for the handler message.
        return false;
    }

    private static Call get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = client.newCall(request);
        // enqueue runs the callback on an OkHttp background thread, which is why results travel to
        // the handler's thread as messages.
        call.enqueue(callback);

        return call;
    }
}
