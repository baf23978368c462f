/*
 * Drives RecognizeManager frame by frame with io work moved to a TestScheduler, so requests and
 * replies run only when triggerActions is called. loggedIn sets up the session through
 * Sdk.behindLicenceCheck, installs the scheduler and builds a manager whose callbacks append to
 * the pages, failures and fingers lists. tearDown removes the scheduler hook. The tests cover a
 * recognized page with finger projection, a finger request skipped when location is off, frames
 * dropped before configure along with an older reply that is ignored, and the order of failures
 * for an unknown frame.
 */
package com.dravaren.basesdk.recognize;

import com.dravaren.basesdk.Sdk;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.Point2f;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * RecognizeManager driven directly, behind the licence check (Sdk.behindLicenceCheck sets what a
 * login leaves). Requests run on a test scheduler, so each reply is handled when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeManagerTest {
    private static final String RECOGNIZE = "/api-brs/recognize";
    /**
     * Once installed, work scheduled on Schedulers.io() waits here until triggerActions runs it.
     */
    private final TestScheduler io = new TestScheduler();
    private final List<RecognizeEntity.BrsBean> pages = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private final List<Point2f[]> fingers = new ArrayList<>();
    private RecognizeManager manager;

    /**
     * VTBaseSDKManager, which Sdk.behindLicenceCheck starts, loads the native library, so the
     * manager is made after it.
     */
    private void loggedIn(int fingerRead) {
        Sdk.behindLicenceCheck(fingerRead);
        // Set before the manager is built, so requests it schedules on io wait for triggerActions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        manager = new RecognizeManager();
        manager.setRecognizeCallback(new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long requestTime) {
                pages.add(brsBean);
            }

            @Override
            public void onRecognizeFail(int code, String message) {
                failures.add(code + " " + message);
            }
        });
        manager.setFingerDetectCallback(new FingerDetectCallback() {
            @Override
            public void onFingerDetectSuccess(Point2f[] orgPoints, Point2f[] matchedPoints) {
                // Only the first original point and first matched point of each detection are
                // kept.
                fingers.add(new Point2f[]{orgPoints[0], matchedPoints[0]});
            }

            @Override
            public void onFingerDetectFail(int code, String message) {
                failures.add("finger " + code);
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the io hook so later tests get the normal scheduler.
        RxJavaPlugins.reset();
    }

    /**
     * Each frame is followed by triggerActions, so any request it starts is sent and its reply
     * handled before the next frame arrives.
     */
    private void frames(int count, byte[] frame) {
        for (int i = 0; i < count; i++) {
            manager.processFrame(frame);
            io.triggerActions();
        }
    }

    @Test
    public void steadyFramesAreRecognizedAndTheFingerIsProjectedOntoThePage() {
        loggedIn(0);
        manager.configure();
        manager.setImageOffset(5, 5);
        byte[] page = Sdk.frame(StandInServer.PAGE_LEVELS[4], 100, 100);

        // Four identical frames with the mark at (100, 100) give one recognized page.
        frames(4, page);
        assertEquals(1, pages.size());
        assertEquals(1022, pages.get(0).getData().getPage().getPageId());
        assertEquals("月亮船", pages.get(0).getData().getBook().getBookName());

        // the next request asks for the finger too; the mark is at (20, 40) in the ROI crop
        frames(3, page);
        assertEquals(1, fingers.size());
        // The mark at (20, 40) in the crop plus the image offset (5, 5) gives (25, 45); the
        // matched point scales that by 1000/480 in x and 1000/360 in y, so 25 becomes about 52.08.
        assertEquals(25f, fingers.get(0)[0].x, 0.01f);
        assertEquals(45f, fingers.get(0)[0].y, 0.01f);
        assertEquals(25f * 1000 / 480, fingers.get(0)[1].x, 0.01f);
        assertEquals(45f * 1000 / 360, fingers.get(0)[1].y, 0.01f);
    }

    @Test
    public void withoutLocationAPageRequestIsPlainAndAFingerRequestIsSkipped() {
        loggedIn(1);
        manager.configure();
        byte[] page = Sdk.frame(StandInServer.PAGE_LEVELS[0], -1, -1);
        int sent = StandInServer.requestCount(RECOGNIZE);

        // With location off, each round of frames sends one plain page request: a round of 4 and a
        // round of 3 give two pages and two requests.
        frames(4, page);
        frames(3, page);
        assertEquals(2, pages.size());
        assertEquals(sent + 2, StandInServer.requestCount(RECOGNIZE));

        // The next round of 3 would be a finger request, which is skipped, so the count stays at
        // two.
        frames(3, page);
        assertEquals(sent + 2, StandInServer.requestCount(RECOGNIZE));
        assertTrue(fingers.isEmpty());
    }

    @Test
    public void framesBeforeConfigureAreDroppedAndAnOlderReplyIsIgnored() throws Exception {
        loggedIn(1);
        byte[] page = Sdk.frame(StandInServer.PAGE_LEVELS[1], -1, -1);
        int sent = StandInServer.requestCount(RECOGNIZE);
        // Before configure, six frames send nothing.
        frames(6, page);
        assertEquals(sent, StandInServer.requestCount(RECOGNIZE));

        manager.configure();
        // The first request is only queued here, since triggerActions is not called inside this
        // loop.
        for (int i = 0; i < 4; i++) {
            manager.processFrame(page);
        }
        // a newer request starts before the first reply is handled
        Thread.sleep(5);
        // markStateReset and a dark frame start the sequence over, so the two page frames after
        // them start a second request.
        manager.markStateReset();
        manager.processFrame(Sdk.frame(0, -1, -1));
        manager.processFrame(page);
        manager.processFrame(page);
        io.triggerActions();
        // Both queued requests reach the server when triggered, but only one page is delivered
        // because the older reply is ignored.
        assertEquals(sent + 2, StandInServer.requestCount(RECOGNIZE));
        assertEquals(1, pages.size());
    }

    @Test
    public void anUnknownFrameFailsWithThePredictedCategoryFirst() {
        loggedIn(1);
        manager.configure();
        byte[] frame = Sdk.frame(StandInServer.PAGE_LEVELS[5] + 40, -1, -1);
        // Every even row of a 640-pixel-wide, 480-row luma area is set to 180, striping the frame
        // so it matches no page level; the bounds assume the preview is at least that large.
        for (int y = 0; y < 480; y += 2) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = (byte) 180;
            }
        }
        frames(4, frame);
        // The predicted-category failure, reported as "1001 book", must come before the code 2
        // failure, and no page may be delivered.
        assertEquals("[1001 book, 2 未识别到绘本]", failures.toString());
        assertTrue(pages.isEmpty());
    }
}
