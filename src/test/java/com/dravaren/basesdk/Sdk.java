package com.dravaren.basesdk;

import android.os.SystemClock;

import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;
import com.dravaren.basesdk.recognize.Recognizer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: the stand-in server, the state a passed licence check leaves, and frames.
 */
public final class Sdk {
    private Sdk() {
    }

    /**
     * Every licence stand-in refuses, so this sets what a successful login leaves: the login
     * manager's initialized flag, the session values and the device config the server sends; then
     * the base manager's own success entry configures recognition. fingerRead 0 turns finger
     * location on, as a login reply's fingerRead does. The recognizer is started, as initialize
     * starts it.
     */
    public static VTBaseSDKManager behindLicenceCheck(int fingerRead) {
        StandInServer.start();
        VTBaseSDKManager manager = VTBaseSDKManager.getInstance();
        manager.attach(RuntimeEnvironment.getApplication());
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(ReflectionHelpers.getField(manager, "mLoginPresenter"), "initialized", true);
        ReflectionHelpers.<Recognizer>getField(manager, "mRecognizePresenter").start();
        SessionStore.setToken("token-1");
        SessionStore.setOpenId("open-1");
        SessionStore.setActiveState(fingerRead);
        // blockingFirst waits on this thread, so the config is in place before onInitSuccess runs.
        DeviceConfig.setConfig(ApiManager.getInstance().getDeviceConfig().blockingFirst().getData());
        ApiManager.getInstance().clearToken();
        // fingerRead may not be there at once. This polls up to 100 x 50 ms = 5 s before the
        // success entry.
        for (int i = 0; i < 100 && SessionStore.getFingerRead() == null; i++) {
            SystemClock.sleep(50);
        }
        manager.onInitSuccess();
        return manager;
    }

    /**
     * An NV21 preview frame of one luma level, with an optional 2x2 dark mark at (markX, markY).
     */
    public static byte[] frame(int luma, int markX, int markY) {
        int w = DeviceConfig.getPreviewWidth();
        int h = DeviceConfig.getPreviewHeight();
        // NV21 is a full Y plane followed by interleaved chroma at a quarter size: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Chroma at 128 carries no colour, so only the luma level differs between frames.
            frame[i] = (byte) (i < w * h ? luma : 128);
        }
        // A negative markX means no mark. The mark touches luma only and must fit, with markX + 1
        // < w and markY + 1 < h.
        if (markX >= 0) {
            for (int y = markY; y < markY + 2; y++) {
                for (int x = markX; x < markX + 2; x++) {
                    frame[y * w + x] = 0;
                }
            }
        }
        return frame;
    }

    public static void await(CountDownLatch latch) {
        try {
            // Ten seconds bounds every wait, so a callback that never comes fails the test instead
            // of hanging it.
            assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
