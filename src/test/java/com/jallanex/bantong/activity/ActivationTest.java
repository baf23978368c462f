/*
 * Tests activation from the launcher to the reading screen. LaunchActivity chooses
 * ActiveModeActivity or VTBRU3dActivity by the stored auth flag. ActiveModeActivity sends each
 * code to getLicense and shows a dialog that closes by itself. The accepted path starts from the
 * QRCodeAuthCallback that Behind.appCallback captures, because the server refuses codes. The
 * dialog's title and state are read by reflection from the fields `title` and `dialog`.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.jallanex.bantong.AppRun;
import com.jallanex.bantong.Behind;
import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandInServer;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each started screen
     * can be read once.
     */
    private static String startedScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theLauncherOpensActivationUntilTheAppIsActivated() {
        Application app = AppRun.host();
        // Right after AppRun.host() no auth flag is stored, so the launcher opens activation and
        // finishes itself.
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(ActiveModeActivity.class.getName(), startedScreen(first));
        assertTrue(first.isFinishing());

        // With the flag set, a second launcher must choose the reading screen instead.
        SharedPrefsUtil.setAppAuthFlag(app, true);
        LaunchActivity activated = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(VTBRU3dActivity.class.getName(), startedScreen(activated));
    }

    private static TextView dialogTitle(ActiveModeActivity activity) {
        return ReflectionHelpers.getField(activity, "title");
    }

    private static boolean dialogShowing(Activity activity) {
        return ReflectionHelpers.<AlertDialog>getField(activity, "dialog").isShowing();
    }

    @Test
    public void aTypedCodeAndAnEmptyOneAreRefusedWithTheInvalidCodeDialog() {
        AppRun.host();
        ActiveModeActivity activity = Robolectric.buildActivity(ActiveModeActivity.class).setup().get();
        // Both a typed code and an empty one must send exactly one getLicense request each, so an
        // empty code reaches the server too.
        for (String code : new String[]{"MJ-0000-1111", ""}) {
            // The count is read again on each pass, so the first code's request does not affect
            // the second check.
            int sent = StandInServer.requestCount("/api-client/app/getLicense");
            ((EditText) activity.findViewById(R.id.activce_code_input)).setText(code);
            activity.findViewById(R.id.input_activecode).performClick();
            until(() -> dialogShowing(activity));
            assertEquals(sent + 1, StandInServer.requestCount("/api-client/app/getLicense"));
            assertEquals("激活码无效，请检查后重新输入", dialogTitle(activity).getText().toString());
            // Three seconds on the main looper clock must be enough for the refusal dialog to
            // close by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(dialogShowing(activity));
        }
        // After both refusals the auth flag must still be false.
        assertFalse(SharedPrefsUtil.getAppAuthFlag(activity));
    }

    /**
     * Begins behind the licence check, at the callback the screen hands to the SDK (Behind).
     */
    @Test
    public void anAcceptedCodeIsStoredAndOpensTheReadingScreen() {
        AppRun.host();
        ActiveModeActivity activity = Robolectric.buildActivity(ActiveModeActivity.class).setup().get();
        // The click is the action that makes the SDK call. The callback the screen passed in is
        // then invoked by hand with a licence string.
        QRCodeAuthCallback callback = Behind.appCallback(
                () -> activity.findViewById(R.id.input_activecode).performClick(), QRCodeAuthCallback.class);
        callback.onQRCodeAuthSuccess("sdk-licence-1");
        assertTrue(SharedPrefsUtil.getAppAuthFlag(activity));
        // The licence stored is exactly the string given to onQRCodeAuthSuccess.
        assertEquals("sdk-licence-1", SharedPrefsUtil.getLicense(activity));
        until(() -> dialogShowing(activity));
        assertEquals("激活成功，即将进入阅读", dialogTitle(activity).getText().toString());
        // Within two seconds the success dialog must close and the reading screen must be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialogShowing(activity));
        assertEquals(VTBRU3dActivity.class.getName(), startedScreen(activity));
        assertTrue(activity.isFinishing());
    }
}
