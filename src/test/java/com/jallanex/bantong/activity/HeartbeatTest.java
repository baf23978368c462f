/*
 * Tests how the main screen reacts to heartbeat outcomes. The first test starts from a stored
 * licence, token and auth flag. It waits in real time for the refused heartbeat to clear them,
 * then checks the dialog and that its button finishes the activity. The second calls onPushMsg and
 * onLicenseInvalid directly with HeartbeatMsg values and checks the dialogs and state each leaves.
 */
package com.jallanex.bantong.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.jallanex.bantong.AppRun;
import com.jallanex.bantong.utils.HeartbeatMsg;
import com.jallanex.bantong.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    /**
     * Starts from what activation stores (licence, licence server token, auth flag); the first
     * heartbeat goes 20 s after the main screen starts and the stand-in refuses the token.
     */
    @Test
    public void aRefusedHeartbeatClearsTheLicenceAndClosesTheApp() throws Exception {
        Application app = AppRun.behindLicenceCheck();
        // The token is stored before the main screen is created, so the screen starts with it.
        SharedPrefsUtil.setKeyMjToken(app, "token-from-activation");
        VTBRU3dActivity activity = AppRun.mainScreen().get();
        // Sleeps without running the main looper, for up to 1500 × 20 ms = 30 s, and stops as soon
        // as the auth flag is cleared.
        for (int i = 0; i < 1500 && SharedPrefsUtil.getAppAuthFlag(app); i++) {
            Thread.sleep(20);
        }
        // AppRun.until runs the main looper, so a dialog posted there can be shown.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(SharedPrefsUtil.getAppAuthFlag(app));
        // Cleared values read back as empty strings.
        assertEquals("", SharedPrefsUtil.getLicense(app));
        assertEquals("", SharedPrefsUtil.getKeyMjToken(app));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("授权已失效，请重新激活。", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button, followed by an idle, must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPushIsShownOncePerIdWithItsButtonsAndAnInvalidLicenceShowsItsMessage() {
        AppRun.host();
        VTBRU3dActivity activity = AppRun.mainScreen().get();
        int shown = ShadowDialog.getShownDialogs().size();
        // The assertions show that the second argument is the message, the fourth is the address
        // opened, and the fifth is the negative button's text.
        HeartbeatMsg push = new HeartbeatMsg("新绘本", "本周上新三本绘本", "去看看", "https://example.com/new", "以后再说", "", 7);
        activity.onPushMsg(push);
        activity.onPushMsg(push);
        // The condition already holds, so AppRun.until skips its loop and idles the main looper
        // once.
        until(() -> true);
        // The same push delivered twice must add exactly one dialog to those already shown.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog pushDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本周上新三本绘本", shadowOf(pushDialog).getMessage().toString());
        assertEquals("以后再说", pushDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        pushDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start an ACTION_VIEW intent carrying the push's fourth argument
        // as its data.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/new", opened.getDataString());

        // Set to true first, so the check below proves that onLicenseInvalid cleared it.
        SharedPrefsUtil.setAppAuthFlag(activity, true);
        activity.onLicenseInvalid(new HeartbeatMsg("授权到期", "请联系客服续期", "", "", "", "", 8));
        until(() -> true);
        assertEquals("请联系客服续期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(SharedPrefsUtil.getAppAuthFlag(activity));
    }
}
