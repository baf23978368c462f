package com.jallanex.bantong;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallanex.bantong.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command, not a test (README; the default test run leaves it out):
 * {@code mvn -B test -Dtest=AppStart}. Robolectric is the host: it creates VTApp; this starts the
 * stand-in server (which sets bantong.server), runs the launcher through its life cycle, then the
 * screen the launcher opens, and prints which screen opened and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("stand-in server: " + StandInServer.start());
        AppRun.host();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The launcher goes through its whole life cycle before the next screen is built from the
        // intent it started.
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop().destroy();
        System.out.println("launcher opened: " + next.getComponent().getClassName());

        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass(next), next).setup();
        // The condition is already true, so this only runs the main looper once.
        AppRun.until(() -> true);
        print(screen.get().getWindow().getDecorView());
        screen.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view with no text prints its hint in brackets.
            System.out.println("  text: " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
