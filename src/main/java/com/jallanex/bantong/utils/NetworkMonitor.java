/*
 * Tracks connectivity: a static check of the active network, and a registered ConnectivityManager
 * callback that reports transitions. System callbacks are posted to the main thread, where
 * mConnected is compared with a fresh check, so the client hears onAvailable only after being
 * disconnected and onDisconnect only after being connected. One callback is registered at a time;
 * registering again drops the earlier one, and unregisterNetMonitor stops reporting.
 */
package com.jallanex.bantong.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/**
 * Network state: whether it is connected now, and a callback on the main thread when it is lost
 * or comes back.
 */
public class NetworkMonitor {
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private boolean mConnected;

    public interface INetworkStateCallback {
        void onAvailable();

        void onDisconnect();
    }

    public NetworkMonitor(Context context) {
        // The application context is kept, so a monitor made from an activity does not hold on to
        // that activity.
        mContext = context.getApplicationContext();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean checkNetworkAvailable() {
        return isNetworkConnected(mContext);
    }

    /**
     * The callback hears of changes from the state at registration on.
     */
    public void registerNetMonitor(INetworkStateCallback callback) {
        // Removing any earlier registration keeps one monitor from reporting through two
        // callbacks.
        unregisterNetMonitor();
        // The state at registration is the baseline, so the first report is a real change from it.
        mConnected = checkNetworkAvailable();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mMainHandler.post(() -> {
                    // The flag and the fresh check skip reports that change nothing, such as a
                    // second network appearing while already connected.
                    if (!mConnected && checkNetworkAvailable()) {
                        mConnected = true;
                        callback.onAvailable();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                mMainHandler.post(() -> {
                    // When one network is lost while another stays active, the check is still true
                    // and nothing is reported.
                    if (mConnected && !checkNetworkAvailable()) {
                        mConnected = false;
                        callback.onDisconnect();
                    }
                });
            }
        };
        // Only networks that offer internet capability produce callbacks.
        connectivity().registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mNetworkCallback);
    }

    public void unregisterNetMonitor() {
        if (mNetworkCallback != null) {
            connectivity().unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
