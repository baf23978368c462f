/*
 * Robolectric tests of the activation-code scan screen: a QR code made with ZXing reaches
 * QRCodeScanActivity either as a camera preview frame or as a picture picked through
 * BGAPhotoPickerActivity, and each test checks the dialog shown after StandInServer refuses the
 * code or cannot be reached. The last test starts after the server has accepted, and checks the
 * SDK's refusal dialog and, through the callback captured with Behind, that acceptance stores the
 * licence and opens the reading screen. Offline mode is switched back off in a finally block so
 * later tests reach the server.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jallanex.bantong.AppRun;
import com.jallanex.bantong.Behind;
import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.LicenseManager;
import com.jallanex.bantong.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import standin.StandInServer;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {
    /**
     * The text the QR code carries; the first test checks it is stored unchanged as the origin
     * licence.
     */
    private static final String CODE = "mj-r2e3s-event";

    private static BitMatrix qr() throws Exception {
        // A 300 by 300 matrix in which get(x, y) is true for a dark pixel.
        return new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 300, 300);
    }

    /**
     * A 640x480 NV21 preview frame with the code in its middle.
     */
    private static byte[] frame() throws Exception {
        BitMatrix qr = qr();
        // NV21 size for 640x480: 307 200 luma bytes plus half as many chroma bytes, 460 800 in
        // all; luma 255 with chroma 128 makes a plain white frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < 640 * 480 ? 255 : 128);
        }
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The code is drawn only in the luma plane, offset (640 - 300) / 2 = 170 across
                // and (480 - 300) / 2 = 90 down, so it sits centred with dark modules at 0.
                frame[(y + 90) * 640 + x + 170] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static QRCodeScanActivity scanScreen() {
        AppRun.host();
        // setup() takes the screen through create, start and resume before the test touches it.
        return Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
    }

    private static String dialogMessage(Activity activity) {
        // The dialog is waited for, since it appears only once the licence server's answer has
        // come back.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void scan(QRCodeScanActivity activity) throws Exception {
        // The camera is the scan view's private field; invokePreviewCallback hands the frame to
        // the preview callback set on it.
        Camera camera = ReflectionHelpers.getField(activity.mZXingView, "camera");
        shadowOf(camera).invokePreviewCallback(frame());
    }

    @Test
    public void aCodeInACameraFrameIsRefusedByTheLicenceServerWithItsMessage() throws Exception {
        QRCodeScanActivity activity = scanScreen();
        int logins = StandInServer.requestCount("/v2/account/login");
        scan(activity);
        assertEquals("激活码无效或已过期", dialogMessage(activity));
        // A single scan sends exactly one login request.
        assertEquals(logins + 1, StandInServer.requestCount("/v2/account/login"));
        assertEquals(CODE, SharedPrefsUtil.getKeyOriginLicense(activity));
    }

    @Test
    public void aCodeInAPickedPictureIsRefusedByTheLicenceServer() throws Exception {
        // The picker lists pictures under the public Pictures folder, so the PNG is written there,
        // after the folder is created.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        BitMatrix qr = qr();
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", new File(pictures, "activation.png"));

        QRCodeScanActivity activity = scanScreen();
        activity.findViewById(R.id.btn_scan_local_picture).performClick();
        // The intent the screen started for a result both starts the picker and carries its result
        // back below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        BGAPhotoPickerActivity picker = Robolectric.buildActivity(BGAPhotoPickerActivity.class, pick).setup().get();
        // The picker's content view holds its list as first child; row 0 is the newest picture,
        // the PNG just written.
        ListView pictureList = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(pictureList).performItemClick(0);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("激活码无效或已过期", dialogMessage(activity));
    }

    @Test
    public void anUnreachableLicenceServerShowsTheNetworkDialog() throws Exception {
        QRCodeScanActivity activity = scanScreen();
        StandInServer.setOffline(true);
        try {
            scan(activity);
            assertEquals("当前网络开小差，请一会儿再试试吧。", dialogMessage(activity));
        } finally {
            StandInServer.setOffline(false);
        }
    }

    /**
     * Begins behind the licence server's check, where its acceptance leaves the app (its licence
     * stored, the manager's success call), and behind the SDK's check at the callback the screen
     * hands to the SDK (Behind).
     */
    @Test
    public void afterTheLicenceServerTheSdkRefusalShowsTheInvalidDialogAndItsAcceptanceOpensReading() {
        QRCodeScanActivity activity = scanScreen();
        SharedPrefsUtil.setKeyMjLicense(activity, "server-licence-1");
        // Storing the server licence and calling onGetLicense with EC_NO_ERROR picks the flow up
        // just after the server's acceptance; the dialog that follows carries the SDK refusal
        // title.
        activity.onGetLicense("server-licence-1", LicenseManager.EC_NO_ERROR, "");
        AlertDialog dialog = ReflectionHelpers.getField(activity, "dialog");
        until(dialog::isShowing);
        assertEquals("二维码无效，请扫描正确的激活二维码",
                ReflectionHelpers.<TextView>getField(activity, "title").getText().toString());

        // Behind.appCallback runs handleGetLicenseNoErr and returns the QRCodeAuthCallback the
        // screen hands on, so the test can answer as the SDK would.
        QRCodeAuthCallback callback = Behind.appCallback(
                () -> activity.handleGetLicenseNoErr("server-licence-1"), QRCodeAuthCallback.class);
        callback.onQRCodeAuthSuccess("sdk-licence-2");
        until(activity::isFinishing);
        assertTrue(SharedPrefsUtil.getAppAuthFlag(activity));
        assertEquals("sdk-licence-2", SharedPrefsUtil.getLicense(activity));
        assertEquals(VTBRU3dActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
