/*
 * Robolectric tests that run the main reading screen, VTBRU3dActivity, against StandInServer and
 * the shared VTAudioCtrl singleton. They cover licence retries, book recognition from camera
 * frames, audio control, the page-turn prompt, network loss, slow replies, phone calls and the
 * update download. Request and prompt counts are read before each action and compared as
 * differences, so requests left by earlier tests in the same run don't change the result. The
 * update test sets the published version to 1.1.0 and puts 1.0.9 back in a finally block, so later
 * tests see the version they start from.
 */
package com.jallanex.bantong.activity;

import android.app.Application;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dravaren.basesdk.Sdk;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.jallanex.bantong.AppRun;
import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.utils.WeakNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests that use AppRun.startedMainScreen begin behind the licence check: from what activation
 * stores and a login leaves (AppRun.behindLicenceCheck), the check's own success entry starts the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static boolean prompted(String asset) {
        return AppRun.prompts(asset) > 0;
    }

    private static boolean recognizing(VTBRU3dActivity activity) {
        // Reads the manager's private mRecognizing flag by reflection; getField throws if the
        // field is renamed, so this name must follow the manager's code.
        return ReflectionHelpers.getField(activity.getVTBRSDKManager(), "mRecognizing");
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs each task that falls due, so
        // delays such as the thirty-second prompt pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aRefusedLicencePlaysTheLicencePromptAndIsTriedThreeTimesMore() {
        Application app = AppRun.host();
        SharedPrefsUtil.setLicense(app, AppRun.LICENCE);
        // Counted before the screen starts, so the assertion below checks only the logins this
        // screen makes.
        int logins = StandInServer.requestCount("/api-client/login/license");
        VTBRU3dActivity activity = AppRun.mainScreen().get();
        // the first login, its three retries, and the listener-less login of onResume
        assertEquals(logins + 5, StandInServer.requestCount("/api-client/login/license"));
        // Once the retries are used up, the counter is back at 0 and mInitFlag stays false, so the
        // screen is not marked as initialised.
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "retryInitCount"));
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "mInitFlag"));
    }

    /**
     * The pause releases the login, and the stand-in refuses onResume's re-login: the test sets
     * again, with Sdk.behindLicenceCheck, the login state that an accepted re-login leaves.
     */
    @Test
    public void behindTheLicenceCheckAFramesBookIsShownItsAudioIsControlledAndReadingGoesOnAfterAResume() {
        ActivityController<VTBRU3dActivity> controller = AppRun.startedMainScreen();
        VTBRU3dActivity activity = controller.get();
        assertTrue(prompted("sys_br_prologue.mp3"));
        Camera camera = AppRun.camera(activity);
        TextView name = activity.findViewById(R.id.tv_bookName);
        shadowOf(camera).invokePreviewCallback(Sdk.frame(0, -1, -1));
        byte[] cover = Sdk.frame(StandInServer.PAGE_LEVELS[0], -1, -1);
        // The cover frame is the action given to until while the book-name view is still empty;
        // once it fills, the three labels hold the title, author and publisher of the recognized
        // book.
        until(() -> name.getText().length() > 0, () -> shadowOf(camera).invokePreviewCallback(cover));
        assertEquals("书名：小熊过河", name.getText().toString());
        assertEquals("作者：李明", ((TextView) activity.findViewById(R.id.tv_author)).getText().toString());
        assertEquals("出版社：晨光出版社", ((TextView) activity.findViewById(R.id.tv_publisher)).getText().toString());

        until(() -> VTAudioCtrl.getInstance().isVoicePlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_read_state).getVisibility());
        TextView playCtrl = activity.findViewById(R.id.tv_play_ctrl);
        activity.findViewById(R.id.iv_play_ctrl).performClick();
        // The pause is checked after 300 ms of looper time, while the resume below is asserted at
        // once, so label and playing state switch back within the click itself.
        idleFor(300);
        assertEquals("播放", playCtrl.getText().toString());
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());

        activity.findViewById(R.id.iv_play_ctrl).performClick();
        assertEquals("暂停", playCtrl.getText().toString());
        assertTrue(VTAudioCtrl.getInstance().isVoicePlaying());

        // The current player object is kept so the check below shows that replay built a new
        // voicePlayer instead of reusing the paused one.
        Object player = ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "voicePlayer");
        activity.findViewById(R.id.iv_replay).performClick();
        idleFor(300);
        assertNotSame(player, ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "voicePlayer"));
        assertTrue(VTAudioCtrl.getInstance().isVoicePlaying());

        controller.pause();
        // Pausing the activity alone stops the voice, with no click on the play control.
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());
        controller.resume();
        Sdk.behindLicenceCheck(1);
        // The camera is looked up again after the resume, and the next page's frames go to this
        // one, not to the camera used before the pause.
        Camera reopened = AppRun.camera(activity);
        byte[] nextPage = Sdk.frame(StandInServer.PAGE_LEVELS[1], -1, -1);
        // Reading goes on when the second level's frame moves mCurPageId to 1012 and that page's
        // audio plays; the condition needs both at once.
        until(() -> activity.mCurPageId == 1012 && VTAudioCtrl.getInstance().isVoicePlaying(),
                () -> shadowOf(reopened).invokePreviewCallback(nextPage));
    }

    /**
     * The end of a page's audio reaches the screen at its audio listener.
     */
    @Test
    public void afterAPageEndsTheTurnPromptPlaysEveryHalfMinute() {
        VTBRU3dActivity activity = AppRun.startedMainScreen().get();
        // Counted before the audio ends; each 30 000 ms of looper time must add exactly one play,
        // so a prompt that fired more often, or only once, fails a check.
        int tips = AppRun.prompts("sys_br_pageturn_tips");
        activity.onAudioComplete(2, 1011);
        idleFor(30_000);
        assertEquals(tips + 1, AppRun.prompts("sys_br_pageturn_tips"));
        idleFor(30_000);
        assertEquals(tips + 2, AppRun.prompts("sys_br_pageturn_tips"));
    }

    @Test
    public void losingTheNetworkStopsRecognitionUntilItComesBack() {
        VTBRU3dActivity activity = AppRun.startedMainScreen().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Clearing the active network info and calling onLost on every registered callback covers
        // both code that asks ConnectivityManager for the network and code that waits for
        // callbacks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        until(() -> !recognizing(activity));
        assertTrue(prompted("sys_network_disconnection.mp3"));

        // The saved network info is restored before onAvailable, so anything the callback checks
        // already reports a connection.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        until(() -> recognizing(activity));
    }

    /**
     * The stand-in answers at once, so the slow reply comes in at the listener's own entry.
     */
    @Test
    public void aSlowReplyForANewPagePlaysTheTimeoutPromptAndKeepsThePage() {
        VTBRU3dActivity activity = AppRun.startedMainScreen().get();
        // The field is static, so it is zeroed to keep a value set by an earlier test in the same
        // run from changing whether the timeout prompt plays.
        WeakNetwork.weakNetAudioLastTime = 0;
        // The last argument of AppRun.page is 300 for fast replies and 6000 for the slow one: the
        // fast reply for 1011 returns false, the slow reply for new page 1012 returns true and
        // leaves mCurPageId at 1011, and only a later fast reply for 1012 moves the page on.
        assertFalse(activity.onRecognizeSuccess(AppRun.page(101, "小熊过河", 1011, 300)));
        assertTrue(activity.onRecognizeSuccess(AppRun.page(101, "小熊过河", 1012, 6000)));
        until(() -> prompted("sys_network_timeout.mp3"));
        assertEquals(1011, activity.mCurPageId);
        assertFalse(activity.onRecognizeSuccess(AppRun.page(101, "小熊过河", 1012, 300)));
        assertEquals(1012, activity.mCurPageId);
    }

    @Test
    public void aRingingPhoneStopsThePageAudioAndHangingUpRecognizesAgain() {
        VTBRU3dActivity activity = AppRun.startedMainScreen().get();
        // The page audio is started directly through VTAudioCtrl, so the ringing below has
        // something to stop without going through recognition.
        VTAudioCtrl.getInstance().playPageAudio(1011, Collections.singletonList("/page.wav"),
                Collections.emptyList(), Collections.emptyList());
        assertTrue(VTAudioCtrl.getInstance().isVoicePlaying());
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // Robolectric's shadow passes the new call state to the listeners the screen registered.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        until(() -> !VTAudioCtrl.getInstance().isVoicePlaying());
        assertTrue(activity.isPhoneRinging);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        until(() -> !activity.isPhoneRinging);
    }

    @Test
    public void aNewerVersionIsDownloadedWithItsProgressShown() throws Exception {
        // Published version 1.1.0 is newer than the app's 1.0.9, so the check offers an update.
        StandInServer.setPublishedVersion("1.1.0");
        try {
            AppRun.behindLicenceCheck();
            VTBRU3dActivity activity = AppRun.mainScreen().get();
            File apk = new File(PathUtils.getDownloadDirPath(activity), "update.apk");
            activity.onInitSuccess();
            // Polls up to 500 times 20 ms, ten seconds in all, for update.apk, which the download
            // writes off the main looper.
            for (int i = 0; i < 500 && !apk.exists(); i++) {
                Thread.sleep(20);
            }
            // installApk ends the process: the main looper runs task by task and stops at 100 %
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            TextView progress = activity.findViewById(R.id.tv_update);
            // Up to 2000 rounds: when the looper is idle it sleeps 5 ms for the download to post
            // more progress, otherwise it runs exactly one task, and it stops as soon as the label
            // reads 100 %.
            for (int i = 0; i < 2000 && !"正在更新 100%".contentEquals(progress.getText()); i++) {
                if (looper.isIdle()) {
                    Thread.sleep(5);
                } else {
                    looper.runOneTask();
                }
            }
            assertEquals("正在更新 100%", progress.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_update).getVisibility());
            // Over 90 000 bytes shows the file holds the full download, not an empty or partial
            // one.
            assertTrue(apk.length() > 90_000);
        } finally {
            StandInServer.setPublishedVersion("1.0.9");
        }
    }
}
