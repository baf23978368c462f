/*
 * Runs each VTBaseSDKManagerExt request against StandInServer and checks either the entity given
 * to the success callback or the "code message" text of a failure. Every test wraps the callback
 * interface in a Reply, fires the call, then blocks on get or failure, so the callback may arrive
 * on any thread. Some tests change server state through StandInServer setters, such as the
 * published version or a paid order. Others read back what the server stored, such as records and
 * feedbacks, to show the request carried the data sent. setUp starts the server and initializes
 * the manager before every test.
 */
package com.dravaren.basesdk;

import com.dravaren.basesdk.api.BookFeedbackInfoCallback;
import com.dravaren.basesdk.api.BookStateInfoCallback;
import com.dravaren.basesdk.api.CommonConfigCallback;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.GetGoodInfoCallback;
import com.dravaren.basesdk.api.GetGoodsInfoCallback;
import com.dravaren.basesdk.api.GetOrderStateCallback;
import com.dravaren.basesdk.api.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.api.PreOrderCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.api.UploadReadRecordCallback;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.entity.ActivationCodeEntity;
import com.dravaren.basesdk.network.entity.BookFeedbackInfoEntity;
import com.dravaren.basesdk.network.entity.BookStateInfoEntity;
import com.dravaren.basesdk.network.entity.CommonConfigEntity;
import com.dravaren.basesdk.network.entity.GoodsInfoEntity;
import com.dravaren.basesdk.network.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.network.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.network.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each VTBaseSDKManagerExt call against the stand-in server, which answers from what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VTBaseSDKManagerExtTest {
    /**
     * Taken from getInstance when each test instance is made; setUp initializes it with the
     * application before every test.
     */
    private final VTBaseSDKManagerExt ext = VTBaseSDKManagerExt.getInstance();

    @Before
    public void setUp() {
        StandInServer.start();
        ext.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Wraps VersionCheckCallback in a Reply so that the three checks in one test each get their
     * own Reply.
     */
    private static VersionCheckCallback versionReply(Reply<VersionCheckEntity> reply) {
        return new VersionCheckCallback() {
            @Override
            public void onVerCheckSuccess(VersionCheckEntity entity) {
                reply.ok(entity);
            }

            @Override
            public void onVerCheckFail(int code, String message) {
                reply.fail(code, message);
            }
        };
    }

    @Test
    public void versionCheckComparesTheVersionSent() {
        // The published version here is 1.0.9, the value the finally block restores, so sending
        // that same version reports no update.
        Reply<VersionCheckEntity> same = new Reply<>();
        ext.appVerCheck("1.0.9", versionReply(same));
        assertFalse(same.get().isHasNewVersion());

        // Raising the published version to 1.1.0 makes 1.0.9 older, so the reply flags an update
        // and gives a download path named after 1.1.0.
        StandInServer.setPublishedVersion("1.1.0");
        try {
            Reply<VersionCheckEntity> older = new Reply<>();
            ext.appVerCheck("1.0.9", versionReply(older));
            assertTrue(older.get().isHasNewVersion());
            assertTrue(older.get().getDownloadUrl().endsWith("/files/app/bantong-1.1.0.apk"));
        } finally {
            // Restored in finally so a failed assertion cannot leave 1.1.0 in place for later
            // tests on the same server.
            StandInServer.setPublishedVersion("1.0.9");
        }

        // A version string that is not numeric, such as latest, must come back as a failure;
        // Reply.fail joins its code and message with a space.
        Reply<VersionCheckEntity> bad = new Reply<>();
        ext.appVerCheck("latest", versionReply(bad));
        assertEquals("400 bad version", bad.failure());
    }

    @Test
    public void qrCodeLicenceIsRefused() {
        Reply<String> reply = new Reply<>();
        ext.getLicense("code-123", new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(String license) {
                reply.ok(license);
            }

            @Override
            public void onQRCodeAuthFail(int code, String message) {
                reply.fail(code, message);
            }
        });
        // failure() blocks until the callback runs and returns code and message joined; a success
        // here would make it return null and the assertion fail.
        assertEquals("70001 激活码无效", reply.failure());
    }

    @Test
    public void readRecordsAndVoiceFeedbackAreKept() {
        Reply<Boolean> record = new Reply<>();
        UploadReadRecordCallback recordReply = new UploadReadRecordCallback() {
            @Override
            public void onUploadReadRecordSuccess() {
                record.ok(true);
            }

            @Override
            public void onUploadReadRecordFail(int code, String message) {
                record.fail(code, message);
            }
        };
        // The JSON text is passed through as given; the server's last stored record must equal it
        // character for character.
        ext.uploadReadRecord("{\"bookId\":101,\"duration\":60000}", recordReply);
        assertTrue(record.get());
        // Only the last entry is compared, so records left by earlier uploads do not matter.
        List<String> records = StandInServer.records();
        assertEquals("{\"bookId\":101,\"duration\":60000}", records.get(records.size() - 1));

        Reply<Boolean> feedback = new Reply<>();
        // A three-byte image must arrive with imageSize 3, feedBackType 1 and the same device id
        // that DeviceIdentity gives the test.
        ext.userFeedback(new byte[]{1, 2, 3}, new FeedbackCallback() {
            @Override
            public void onFeedbackSuccess() {
                feedback.ok(true);
            }

            @Override
            public void onFeedbackFail(int code, String message) {
                feedback.fail(code, message);
            }
        });
        assertTrue(feedback.get());
        List<Map<String, String>> feedbacks = StandInServer.feedbacks();
        Map<String, String> last = feedbacks.get(feedbacks.size() - 1);
        assertEquals("1", last.get("feedBackType"));
        assertEquals("3", last.get("imageSize"));
        assertEquals(DeviceIdentity.getDeviceId(RuntimeEnvironment.getApplication()), last.get("userDeviceId"));
    }

    @Test
    public void commonConfigGoodsAndActivationCodeInfo() {
        Reply<CommonConfigEntity> config = new Reply<>();
        ext.getCommonConfig(new CommonConfigCallback() {
            @Override
            public void onGetCommonConfigSuccess(CommonConfigEntity entity) {
                config.ok(entity);
            }

            @Override
            public void onGetCommonConfigFail(int code, String message) {
                config.fail(code, message);
            }
        });
        // The agreement URL must begin with the bantong.server system property, so it points at
        // the server the tests run against.
        assertTrue(config.get().getAgreementUrl().startsWith(System.getProperty("bantong.server")));

        Reply<GoodsInfoEntity> goods = new Reply<>();
        ext.getQrCodeGoodsInfo(new GetGoodsInfoCallback() {
            @Override
            public void onGetGoodsInfoSuccess(GoodsInfoEntity entity) {
                goods.ok(entity);
            }

            @Override
            public void onGetGoodsInfoFail(int code, String message) {
                goods.fail(code, message);
            }
        });
        assertEquals(2, goods.get().getGoods().size());

        Reply<ActivationCodeEntity> code = new Reply<>();
        // getQrCodeGoodInfo differs from getQrCodeGoodsInfo by one letter but takes another
        // callback type and answers with ActivationCodeEntity.
        ext.getQrCodeGoodInfo(new GetGoodInfoCallback() {
            @Override
            public void onGetGoodInfoSuccess(ActivationCodeEntity entity) {
                code.ok(entity);
            }

            // The parameter is named code2 so that code inside this method still names the Reply;
            // an int parameter named code would hide it and code.fail would not compile.
            @Override
            public void onGetGoodInfoFail(int code2, String message) {
                code.fail(code2, message);
            }
        });
        assertEquals(3, code.get().getGoodsId());
    }

    /**
     * Shared by createOrder, weChatAppPay, aliAppPay and aliCodePay, which all answer with
     * PreOrderInfoEntity.
     */
    private static PreOrderCallback orderReply(Reply<PreOrderInfoEntity> reply) {
        return new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity entity) {
                reply.ok(entity);
            }

            @Override
            public void onPreOrderFailure(int code, String message) {
                reply.fail(code, message);
            }
        };
    }

    /**
     * Queries the order state and blocks for it; a failed query throws from Reply.get and fails
     * the test.
     */
    private PayOrderStatusEntity orderState(String orderId) {
        Reply<PayOrderStatusEntity> state = new Reply<>();
        ext.getOrderState(orderId, new GetOrderStateCallback() {
            @Override
            public void onGetOrderStateSuccess(PayOrderStatusEntity entity) {
                state.ok(entity);
            }

            @Override
            public void onGetOrderStateFail(int code, String message) {
                state.fail(code, message);
            }
        });
        return state.get();
    }

    @Test
    public void anOrderIsPaidOnlyWhenTheServerIsToldSo() {
        // The fee 19800 shows up unchanged in weChatAppPay's pay info and as 198.00 in
        // aliAppPay's, which is 19800 divided by 100 with two decimals.
        Reply<PreOrderInfoEntity> created = new Reply<>();
        ext.createOrder(1, orderReply(created));
        String orderId = created.get().getOrderId();
        assertEquals(19800, created.get().getTotalFee());

        Reply<PreOrderInfoEntity> wx = new Reply<>();
        ext.weChatAppPay(orderId, orderReply(wx));
        assertEquals("prepay_id=wx" + orderId + "&total_fee=19800", wx.get().getPayInfo());

        Reply<PreOrderInfoEntity> ali = new Reply<>();
        ext.aliAppPay(orderId, orderReply(ali));
        assertEquals("out_trade_no=" + orderId + "&total_amount=198.00", ali.get().getPayInfo());

        Reply<PayCodeOrderInfoEntity> wxCode = new Reply<>();
        ext.weChatCodePay(orderId, new PayCodeOrderInfoCallback() {
            @Override
            public void onPayCodeOrderInfoSuccess(PayCodeOrderInfoEntity entity) {
                wxCode.ok(entity);
            }

            @Override
            public void onPayCodeOrderInfoFail(int code, String message) {
                wxCode.fail(code, message);
            }
        });
        assertEquals("weixin://wxpay/bizpayurl?pr=" + orderId, wxCode.get().getCodeUrl());

        Reply<PreOrderInfoEntity> aliCode = new Reply<>();
        // aliCodePay is given "2" instead of the order id, and its reply carries its own fee of
        // 2800 and pay type aliCode.
        ext.aliCodePay("2", orderReply(aliCode));
        assertEquals(2800, aliCode.get().getTotalFee());
        assertEquals("aliCode", aliCode.get().getPayType());

        // The order is still at state 0 after every payment request above; only
        // StandInServer.setPaid moves it to 1, so none of those calls completes a payment.
        assertEquals(0, orderState(orderId).getState());
        StandInServer.setPaid(orderId);
        assertEquals(1, orderState(orderId).getState());

        Reply<PreOrderInfoEntity> unknown = new Reply<>();
        // An unknown goods id such as 99 makes createOrder fail with a code that starts with 404.
        ext.createOrder(99, orderReply(unknown));
        assertTrue(unknown.failure().startsWith("404"));
    }

    @Test
    public void anUnknownIsbnBecomesBookFeedback() {
        // The open id is set before scanning; the feedback read at the end must hold exactly the
        // one unknown ISBN scanned here.
        SessionStore.setOpenId("reader-7");
        Reply<List<BookStateInfoEntity>> known = new Reply<>();
        Reply<List<BookStateInfoEntity>> unknown = new Reply<>();
        // Both scans are sent before either reply is awaited, so the two requests can be in flight
        // together; each callback writes to the Reply paired with its ISBN.
        for (Object[] scan : new Object[][]{{"9787500000011", known}, {"9780000000007", unknown}}) {
            // The row is an Object array holding mixed types, so the Reply has to be cast back
            // unchecked.
            @SuppressWarnings("unchecked")
            Reply<List<BookStateInfoEntity>> reply = (Reply<List<BookStateInfoEntity>>) scan[1];
            ext.scanIsbn((String) scan[0], new BookStateInfoCallback() {
                @Override
                public void onScanIsbnSuccess(List<BookStateInfoEntity> states) {
                    reply.ok(states);
                }

                @Override
                public void onScanIsbnFail(int code, String message) {
                    reply.fail(code, message);
                }
            });
        }
        // A known ISBN maps to book 101 with state 1, while an unknown one comes back as a success
        // with state 0 rather than as a failure.
        assertEquals(101, known.get().get(0).getBookId());
        assertEquals(1, known.get().get(0).getState());
        assertEquals(0, unknown.get().get(0).getState());

        Reply<List<BookFeedbackInfoEntity>> feedback = new Reply<>();
        ext.bookFeedback(new BookFeedbackInfoCallback() {
            @Override
            public void onBookFeedbackSuccess(List<BookFeedbackInfoEntity> entities) {
                feedback.ok(entities);
            }

            @Override
            public void onBookFeedbackFailure(int code, String message) {
                feedback.fail(code, message);
            }
        });
        assertEquals(1, feedback.get().size());
        assertEquals("9780000000007", feedback.get().get(0).getIsbn());
    }
}
