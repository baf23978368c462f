/*
 * Stand-in for the AndroidAutoSize library (me.jessyan.autosize), written for this project because
 * no Maven registry serves it. It only undoes screen adaptation: cancelAdapt puts the system's
 * density values back. It has only the member the app calls.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AutoSize {

    private AutoSize() {
    }

    /**
     * Restores density, densityDpi and scaledDensity of the activity's and the application's
     * DisplayMetrics to the system's values.
     */
    public static void cancelAdapt(Activity activity) {
        if (activity == null) {
            return;
        }
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        restore(activity.getResources().getDisplayMetrics(), system);
        Application application = activity.getApplication();
        if (application != null) {
            restore(application.getResources().getDisplayMetrics(), system);
        }
    }

    private static void restore(DisplayMetrics target, DisplayMetrics system) {
        target.density = system.density;
        target.densityDpi = system.densityDpi;
        target.scaledDensity = system.scaledDensity;
    }
}
