/*
 * Drives VTBaseSDKManager end to end against StandInServer. The first test goes through initialize
 * and expects the licence refusal. The second uses Sdk.behindLicenceCheck to start past that
 * check, then walks through frame recognition, book lookup, device and open ids, the read-record
 * URL and frame-index filtering. Finally it checks that after detach the login flag is cleared and
 * no frame reaches the recognize endpoint.
 */
package com.dravaren.basesdk;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.login.LoginInitializer;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class VTBaseSDKManagerTest {

    @Test
    public void theLicenceServerRefusesTheLogin() {
        StandInServer.start();
        VTBaseSDKManager manager = VTBaseSDKManager.getInstance();
        manager.attach(RuntimeEnvironment.getApplication());
        // initialize with GLC-0001 must fail, and its joined code and message must start with
        // 2001.
        Reply<Boolean> reply = new Reply<>();
        manager.initialize("GLC-0001", new InitializeCallback() {
            @Override
            public void onInitSuccess() {
                reply.ok(true);
            }

            @Override
            public void onInitFail(int code, String message) {
                reply.fail(code, message);
            }
        });
        assertEquals("2001 授权码无效", reply.failure());
    }

    /**
     * Starts behind the licence check (Sdk.behindLicenceCheck sets what a login leaves).
     */
    @Test
    public void behindTheLicenceCheckFramesBooksAndIdsComeThroughTheManager() throws Exception {
        // Sdk.behindLicenceCheck turns finger location on only for fingerRead 0, so with 1 these
        // are plain page requests.
        VTBaseSDKManager manager = Sdk.behindLicenceCheck(1);
        AtomicReference<RecognizeEntity.BrsBean> page = new AtomicReference<>();
        CountDownLatch recognized = new CountDownLatch(1);
        manager.setRecognizeCallback(new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long requestTime) {
                page.set(brsBean);
                recognized.countDown();
            }

            @Override
            public void onRecognizeFail(int code, String message) {
            }
        });
        manager.reRecognize();
        // An all-dark frame of luma 0 is sent first, so the page frames that follow differ from
        // it.
        manager.recognizeFrame(Sdk.frame(0, -1, -1));
        byte[] frame = Sdk.frame(StandInServer.PAGE_LEVELS[2], -1, -1);
        // Frames are resent every 50 ms, up to 30 times, because recognition takes several
        // matching frames and replies on another thread; the latch ends the loop once a page
        // arrives.
        for (int i = 0; i < 30 && !recognized.await(50, TimeUnit.MILLISECONDS); i++) {
            manager.recognizeFrame(frame);
        }
        Sdk.await(recognized);
        // A frame at luma PAGE_LEVELS[2] is answered as page 1013.
        assertEquals(1013, page.get().getData().getPage().getPageId());

        Reply<BookInfoEntity> book = new Reply<>();
        manager.getBookInfo("9787500000028", new BookInfoCallback() {
            @Override
            public void onGetBookSuccess(BookInfoEntity bookInfoEntity) {
                book.ok(bookInfoEntity);
            }

            @Override
            public void onGetBookFail(int code, String message) {
                book.fail(code, message);
            }
        });
        assertEquals("月亮船", book.get().getBookName());

        String deviceId = DeviceIdentity.getDeviceId(RuntimeEnvironment.getApplication());
        assertNotNull(deviceId);
        assertEquals(deviceId, manager.getDeviceID());
        assertEquals("open-1", manager.getOpenID());
        assertEquals(System.getProperty("bantong.server") + "/h5/readRecord?source=device&openId=open-1&deviceId="
                + deviceId, manager.getReadRecordQRUrl());
        // Of the points (10, 10) and (500, 10), only the first, paired with index 7, is kept when
        // both limits are 100.
        assertArrayEquals(new int[]{7}, manager.getAvailableFDFrameIndexes(
                new float[][]{{10f, 10f}, {500f, 10f}}, new int[]{7, 8}, 100f, 100f));

        // After detach, five frames alternating between page and dark must add no recognize
        // requests; the 300 ms sleep gives any stray request time to reach the server before the
        // count is compared.
        manager.detach();
        assertFalse(ReflectionHelpers.<LoginInitializer>getField(manager, "mLoginPresenter").isInitialized());
        int sent = StandInServer.requestCount("/api-brs/recognize");
        for (int i = 0; i < 5; i++) {
            manager.recognizeFrame(i % 2 == 0 ? frame : Sdk.frame(0, -1, -1));
        }
        Thread.sleep(300);
        assertEquals(sent, StandInServer.requestCount("/api-brs/recognize"));
    }
}
