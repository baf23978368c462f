/*
 * Process-wide singleton holding the live activities on a stack, newest on top; BaseActivity
 * pushes each screen in onCreate and removes it in onDestroy. The holder class creates the
 * instance on first use of getAppManager. The four stack methods are synchronized on the instance.
 */
package com.jallanex.bantong.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.util.DisplayMetrics;

import java.util.Stack;

/**
 * The app's open screens, newest last, to finish the current one or all of them.
 */
public class AppManager {
    private final Stack<Activity> activityStack = new Stack<>();

    private static class InstanceHolder {
        private static final AppManager instance = new AppManager();
    }

    public static AppManager getAppManager() {
        return InstanceHolder.instance;
    }

    public synchronized void addActivity(Activity activity) {
        // An activity already on the stack is never added a second time.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes the newest screen.
     */
    public synchronized void finishActivity() {
        if (!activityStack.isEmpty()) {
            // pop takes the activity off before finish, so the removeActivity from its later
            // onDestroy finds nothing left to remove.
            activityStack.pop().finish();
        }
    }

    /**
     * Finishes every screen and ends the process.
     */
    public synchronized void AppExit(Context context) {
        while (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }
        // finish only asks each activity to close, so killing the process right after may end it
        // before their onDestroy runs.
        Process.killProcess(Process.myPid());
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
