/*
 * Installs a singleton as the default uncaught-exception handler. When a thread dies, it writes a
 * timestamped trace file with app and device details to external storage. It then passes the
 * exception to the handler it replaced, or kills the process if there was none. init must run
 * before any crash is recorded, and it also loads the package info that the trace prints.
 */
package com.dravaren.basesdk.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.dravaren.basesdk.common.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String tag = "a";
    private static final String logDir = Environment.getExternalStorageDirectory().getPath()
            + "/dravaren/crash-log/";
    /**
     * The pattern keeps colons and spaces out of the trace file name.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Null when no handler was installed before init; uncaughtException then kills the process
     * itself.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Stays null if the package lookup fails, in which case no device details are written.
     */
    private PackageInfo packageInfo;

    private CrashHandler() {

    }

    static CrashHandler getInstance() {
        return InstanceHolder.instance;
    }

    void init(Context ctx) {
        // The previous handler must be saved before this one replaces it, and kept when this one
        // is already installed. Otherwise chaining would call itself.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first, because the chained handler or killProcess can end the process
        // before anything after it runs.
        saveCrashLog(ex);
        ex.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void saveCrashLog(Throwable ex) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogUtils.i(tag, "sdcard unmounted");
            return;
        }
        File crashDir = new File(logDir);

        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        long timestamp = System.currentTimeMillis();
        String time = dateFormat.format(new Date(timestamp));
        // Names have one-second resolution, so two crashes in the same second go to one file, and
        // FileWriter without append truncates it.
        File traceFile = new File(logDir, "crash_" + time + ".trace");
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(traceFile)));

            // Layout: the time, the device lines, a blank line, then the stack trace.
            pw.println(time);
            writeDeviceInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line is a label and a value; the app and OS versions are printed as name, underscore,
     * numeric code.
     */
    private void writeDeviceInfo(PrintWriter pw) {
        if (packageInfo == null) {
            return;
        }
        pw.print("App Version: ");
        pw.print(packageInfo.versionName);
        pw.print('_');
        pw.println(packageInfo.versionCode);

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);

        pw.print("Model: ");
        pw.println(Build.MODEL);

        pw.print("CPU ABI: ");
        pw.println(Build.CPU_ABI);
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * makes it create exactly one instance.
     */
    private static class InstanceHolder {
        private static final CrashHandler instance = new CrashHandler();
    }
}
