/*
 * Drives VTBRSDKManager through recognition, audio download, unzip, playback and behaviour upload.
 * setUp puts Sdk behind the licence check and creates and inits the manager. It also registers
 * listeners that write text events into `events` and recognised pages into `pages`. Tests feed
 * frames from Sdk.frame into the camera's preview callback through Robolectric's shadow. They wait
 * with AppRun.until for pages and events, then move the main looper clock forward to finish
 * playback. tearDown calls exit and resets ShadowMediaPlayer's static state, so each test starts
 * fresh.
 */
package com.dravaren.vtbrsdk;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.Sdk;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.audio.SysAudio;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading SDK through VTBRSDKManager, behind the licence check (Sdk.behindLicenceCheck sets
 * what a login leaves), against the stand-in server. Audio files play for 500 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class VTBRSDKManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the recognize, audio and download listeners, so one list shows the order of events
     * across all three.
     */
    private final List<String> events = new ArrayList<>();
    private final List<VTBRBookDataModel> pages = new ArrayList<>();
    private VTBRSDKManager sdk;
    /**
     * Returned from onRecognizeSuccess. It starts false in each test, and only
     * keptBehaviourIsUploadedOnce sets it to true.
     */
    private boolean consumePages;

    @Before
    public void setUp() {
        // Called before the manager is created, so init runs in the state it sets.
        Sdk.behindLicenceCheck(1);
        // MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        sdk = new VTBRSDKManager(app);
        sdk.init();
        sdk.setRecognizeListener(new IRecognizeListener() {
            @Override
            public boolean onRecognizeSuccess(VTBRBookDataModel model) {
                pages.add(model);
                return consumePages;
            }

            @Override
            public void onRecognizeFail(int errorCode, String descriptionMessage) {
                events.add("fail " + errorCode);
            }

            // Records the book id and the isInit flag, then always returns false.
            @Override
            public boolean onGetBookInfoSuccess(int bookId, boolean isInit) {
                events.add("book " + bookId + " " + isInit);
                return false;
            }

            @Override
            public void onGetBookInfoFail(int errorCode, String descriptionMessage) {
                events.add("book fail " + errorCode);
            }
        });
        sdk.setAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
                events.add("start " + type + " " + id);
            }

            @Override
            public void onAudioComplete(int type, int id) {
                events.add("end " + type + " " + id);
            }
        });
        // The download listener writes into the same `events` list, interleaving its steps with
        // the audio events.
        sdk.setDownloadListener(new Downloads(events));
        // Finger detection is registered but ignored: failures are dropped and success always
        // returns false.
        sdk.setFingerDetectListener(new IFingerDetectListener() {
            @Override
            public void onFingerDetectFail(int errorCode, String descriptionMessage) {
            }

            @Override
            public boolean onFingerDetectSuccess(Point2f[] handPts, Point2f[] contourPts, @Nullable int[] handState,
                                                 @Nullable String[] hkPointName) {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        sdk.exit();
        // Clears the media info provider set in setUp along with the other static shadow state.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Calls reRecognize and sends one level-0 frame. It then sends the page frame again on each
     * polling round until a page arrives. `seen` is read after the level-0 frame, so only a page
     * added after it ends the wait.
     */
    private void showPage(int level) {
        // mCamera is read by reflection, so openCamera must have run first, as every test that
        // calls showPage does.
        Camera camera = ReflectionHelpers.getField(sdk, "mCamera");
        sdk.reRecognize();
        shadowOf(camera).invokePreviewCallback(Sdk.frame(0, -1, -1));
        byte[] frame = Sdk.frame(level, -1, -1);
        int seen = pages.size();
        until(() -> pages.size() > seen, () -> shadowOf(camera).invokePreviewCallback(frame));
    }

    @Test
    public void aCameraFrameBecomesAPageWhoseAudioIsFetchedAndPlayed() {
        sdk.openCamera();
        sdk.startRecognize();
        // This level must come back as book 101, page 1012, page type 1, as the assertions below
        // require.
        showPage(StandInServer.PAGE_LEVELS[1]);
        VTBRBookDataModel page = pages.get(0);
        assertEquals(101, page.bookId);
        assertEquals(1012, page.pageId);
        assertEquals(1, page.pageType);
        assertEquals("小熊过河", page.bookInfo.getBookName());

        // No frames are needed here, so the step is empty. The wait is only for the download and
        // the audio start of type 2 for page 1012.
        until(() -> events.contains("start 2 1012"), () -> { });
        // Every download step must carry isForeground true.
        assertTrue(events.toString(), events.containsAll(Arrays.asList(
                "prepare true", "download start true", "downloading 100 true", "download end true")));
        assertTrue(VTAudioCtrl.getInstance().isVoicePlaying());
        // Moves the main looper clock by the 500 ms media length, which lets playback reach its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("end 2 1012", events.get(events.size() - 1));
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());

        // recognized again, the same page is not played again; asked for, it plays from the device
        events.clear();
        consumePages = false;
        int seen = pages.size();
        // The frames are sent directly, without showPage, so reRecognize is not called before the
        // same page is seen again.
        Camera camera = ReflectionHelpers.getField(sdk, "mCamera");
        shadowOf(camera).invokePreviewCallback(Sdk.frame(0, -1, -1));
        until(() -> pages.size() > seen, () -> shadowOf(camera).invokePreviewCallback(Sdk.frame(StandInServer.PAGE_LEVELS[1], -1, -1)));
        // Recognising the page again must not start its audio.
        assertFalse(events.toString(), events.contains("start 2 1012"));
        // Afterwards, playPageAudio for the same book, page and argument 1 must start it.
        sdk.playPageAudio(101, 1012, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start 2 1012", events.get(events.size() - 1));
    }

    @Test
    public void aZippedPageIsUnpackedAndPlayedByTheListener() {
        sdk.openCamera();
        sdk.startRecognize();
        // Index 5 must yield page 1023 of book 102, whose audio arrives as an archive.
        showPage(StandInServer.PAGE_LEVELS[5]);
        // Waits both for the unzip to finish and for the book info callback with isInit false.
        until(() -> events.contains("unzip end true") && events.contains("book 102 false"), () -> { });
        assertTrue(events.toString(), events.contains("unzip start true"));
        // the listener returned false from onUnzipComplete, so the SDK left playing to it
        assertFalse(events.toString(), events.contains("start 2 1023"));
        sdk.playPageAudio(102, 1023, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start 2 1023", events.get(events.size() - 1));
        // Pausing stops playback. Then twice the media length passes with no end event, so the
        // paused player does not advance.
        sdk.pauseAllAudio();
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(events.contains("end 2 1023"));
        // After resuming, another 500 ms is enough to reach the end.
        sdk.resumeAllAudio();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("end 2 1023", events.get(events.size() - 1));
    }

    @Test
    public void promptsPlayInOrderAndAMissingOneEndsAtOnce() {
        // SysAudio takes a number and an asset name. The events report them as "end 1 <number>",
        // with type 1 for these prompts.
        SysAudio welcome = new SysAudio(1, "sys_welcome.mp3");
        SysAudio prologue = new SysAudio(2, "sys_prologue.mp3");
        SysAudio click = new SysAudio(3, "sys_click.mp3");
        VTAudioCtrl.getInstance().playSysAudios(new SysAudio[]{welcome, prologue});
        // While prompts are queued, isAllStopButBgm is false.
        assertFalse(VTAudioCtrl.getInstance().isAllStopButBgm());
        // A single idle, with no clock advance, finishes both prompts. Only end events appear,
        // with no start events, in the order queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[end 1 1, end 1 2]", events.toString());
        assertTrue(VTAudioCtrl.getInstance().isAllStopButBgm());

        // a new prompt replaces the ones still waiting
        events.clear();
        VTAudioCtrl.getInstance().playSysAudios(new SysAudio[]{welcome, prologue});
        // playSysAudio is called while welcome and prologue are queued. Welcome still ends, then
        // click ends, and prologue (2) is never reported.
        VTAudioCtrl.getInstance().playSysAudio(click);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[end 1 1, end 1 3]", events.toString());
    }

    @Test
    public void keptBehaviourIsUploadedOnce() {
        sdk.openCamera();
        sdk.startRecognize();
        // Set before the page is shown, so onRecognizeSuccess returns true for it.
        consumePages = true;
        showPage(StandInServer.PAGE_LEVELS[3]);
        // The request count is taken before uploading, so requests already made by earlier tests
        // or by startup do not affect the check.
        int uploads = StandInServer.requestCount("/api-client/record/book");
        BehaviorTracker.getInstance().uploadData();
        until(() -> StandInServer.requestCount("/api-client/record/book") > uploads, () -> { });
        List<String> records = StandInServer.records();
        String record = records.get(records.size() - 1);
        // The last recorded body must carry open id "open-1" and page 1021, which index 3 must
        // yield.
        assertTrue(record, record.contains("\"openId\":\"open-1\"") && record.contains("\"pageId\":1021"));
        // The list is read once by reflection, and the wait below polls that same object until it
        // is empty.
        List<?> kept = ReflectionHelpers.getField(BehaviorTracker.getInstance(), "behaviors");
        until(kept::isEmpty, () -> { });
        BehaviorTracker.getInstance().uploadData();
        // Once the kept behaviours are gone, a second uploadData must not send another request.
        assertEquals(uploads + 1, StandInServer.requestCount("/api-client/record/book"));
    }

    /**
     * Records the download steps as text.
     */
    static class Downloads implements IDownloadListener {
        private final List<String> events;

        Downloads(List<String> events) {
            this.events = events;
        }

        @Override
        public void onDownloadPrepare(int type, boolean isForeground) {
            events.add("prepare " + isForeground);
        }

        @Override
        public void onDownloadStart(int type, boolean isForeground) {
            events.add("download start " + isForeground);
        }

        @Override
        public void onDownloading(int percent, int type, boolean isForeground) {
            events.add("downloading " + percent + " " + isForeground);
        }

        @Override
        public void onDownloadFail(int type, boolean isForeground) {
            events.add("download fail " + isForeground);
        }

        @Override
        public void onDownloadEnd(int type, boolean isForeground) {
            events.add("download end " + isForeground);
        }

        @Override
        public void onUnzipStart(int type, boolean isForeground) {
            events.add("unzip start " + isForeground);
        }

        @Override
        public void onUnzipError(int type, String message, boolean isForeground) {
            events.add("unzip error " + isForeground);
        }

        /**
         * The only method here with a return value, and it always returns false.
         */
        @Override
        public boolean onUnzipComplete(int type, boolean isForeground) {
            events.add("unzip end " + isForeground);
            return false;
        }
    }
}
