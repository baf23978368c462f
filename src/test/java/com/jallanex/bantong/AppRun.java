package com.jallanex.bantong;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.dravaren.basesdk.Sdk;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.google.gson.Gson;
import com.jallanex.bantong.activity.VTBRU3dActivity;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the stand-in server, Picasso's provider, audio files that play for
 * two seconds, and the main screen.
 */
public final class AppRun {
    /**
     * Stored as the licence by behindLicenceCheck.
     */
    public static final String LICENCE = "licence-1";

    private AppRun() {
    }

    public static Application host() {
        StandInServer.start();
        // Picasso's provider is set up here so that screens can load images with Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every audio source reports 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What activation stores and a login leaves (every licence stand-in refuses; see
     * Sdk.behindLicenceCheck).
     */
    public static Application behindLicenceCheck() {
        Application app = host();
        Sdk.behindLicenceCheck(1);
        SharedPrefsUtil.setLicense(app, LICENCE);
        SharedPrefsUtil.setAppAuthFlag(app, true);
        return app;
    }

    /**
     * Counts the log lines under the basesdk-VTAudioCtrl tag that name the asset.
     */
    public static int prompts(String asset) {
        return (int) ShadowLog.getLogsForTag("basesdk-VTAudioCtrl").stream()
                .filter(item -> item.msg.contains(asset)).count();
    }

    /**
     * Creates the main screen; with a stored licence, waits until the stand-in has refused its
     * login and the three retries, each with the licence prompt.
     */
    public static ActivityController<VTBRU3dActivity> mainScreen() {
        // Counted first, so licence prompts left by earlier screens in the same run are not
        // mistaken for this screen's.
        int refusals = prompts("sys_startup_license_false.mp3");
        ActivityController<VTBRU3dActivity> controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        if (!SharedPrefsUtil.getLicense(controller.get()).isEmpty()) {
            // One refused login plus three retries gives four more licence prompts.
            until(() -> prompts("sys_startup_license_false.mp3") == refusals + 4);
        }
        return controller;
    }

    /**
     * The main screen after a passed licence check: the check's own success entry starts it.
     */
    public static ActivityController<VTBRU3dActivity> startedMainScreen() {
        behindLicenceCheck();
        ActivityController<VTBRU3dActivity> controller = mainScreen();
        VTBRU3dActivity activity = controller.get();
        // Called directly, as a passed licence check would call it.
        activity.onInitSuccess();
        until(() -> ReflectionHelpers.<Boolean>getField(activity.getVTBRSDKManager(), "mRecognizing"));
        return controller;
    }

    /**
     * A recognized page of a book, as the reading SDK hands it to the screen.
     */
    public static VTBRBookDataModel page(int bookId, String bookName, int pageId, long elapsedTime) {
        VTBRBookDataModel model = new VTBRBookDataModel();
        // bookName goes into the JSON unescaped, so it must hold no quote or backslash. The
        // thumbnail address uses bantong.server, which StandInServer.start sets.
        model.bookInfo = new Gson().fromJson("{\"brs\":{\"data\":{\"book\":{\"bookId\":" + bookId
                + ",\"bookName\":\"" + bookName + "\",\"thumbnailCoverImage\":\""
                + System.getProperty("bantong.server") + "/files/thumbnail/" + bookId + "_300x300.png\"}}}}",
                RecognizeEntity.class).getBrs().getData().getBook();
        model.bookId = bookId;
        model.pageId = pageId;
        model.elapsedTime = elapsedTime;
        return model;
    }

    public static Camera camera(VTBRU3dActivity activity) {
        return ReflectionHelpers.getField(activity.getVTBRSDKManager(), "mCamera");
    }

    public static void until(BooleanSupplier condition) {
        until(condition, () -> { });
    }

    /**
     * Takes the step, runs the main looper and waits, until the condition holds.
     */
    public static void until(BooleanSupplier condition, Runnable step) {
        // Up to 500 passes 20 ms apart, about 10 s in all, with the step run first on each pass.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // One last looper run before the check, so work posted by the final step is done.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
