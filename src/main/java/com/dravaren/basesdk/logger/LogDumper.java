package com.dravaren.basesdk.logger;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton that writes log records, in order, to a log file under logDir while it is
 * started; records dumped while it is stopped are dropped.
 */
class LogDumper {

    private static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/dravaren/";
    /**
     * SimpleDateFormat is not thread-safe. Here it is only used on the single dumper thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private FileWriter writer = null;
    private LogDumperThread dumpThread = null;

    private LogDumper() {
    }

    static LogDumper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A dumper already running is stopped first. When the log file can't be opened, nothing is
     * written.
     */
    synchronized void start() {
        stop();
        new File(logDir).mkdirs();
        try {
            writer = new FileWriter(logDir + "log.txt", true);
        } catch (IOException ioe) {
            return;
        }
        dumpThread = new LogDumperThread();
    }

    /**
     * Records still queued are dropped; the file is closed once the record being written is done.
     */
    synchronized void stop() {
        if (dumpThread == null) {
            return;
        }
        dumpThread.exit();
        try {
            dumpThread.join();
            writer.close();
        } catch (InterruptedException | IOException ignored) {
        }
        dumpThread = null;
    }

    synchronized void dump(String appId, int tid, String tag, String content, String level, Throwable e) {
        if (dumpThread != null) {
            dumpThread.recordLog(appId, tid, tag, content, level, e);
        }
    }

    /**
     * Holder idiom: the instance is created lazily and thread-safely on the first getInstance().
     */
    private static class InstanceHolder {
        private static final LogDumper instance = new LogDumper();
    }


    private class LogDumperThread extends HandlerThread {

        private Handler mHandler;
        /**
         * The thread must be started before getLooper() can return the looper that the handler
         * needs.
         */
        public LogDumperThread() {
            super("LogDumperThread");
            start();
            mHandler = new Handler(getLooper());
        }

        void recordLog(String appId, int tid, String tag, String content, String level, Throwable e) {
            // Records are written in posting order on the dumper thread. An IOException drops that
            // record silently.
            mHandler.post(() -> {
                String time = dateFormat.format(new Date());
                try {
                    String record = String.format("%s %d-%d/%s: %s/%s %s", time, android.os.Process.myPid(),
                            tid, appId, level, tag, content);
                    writer.write(record);
                    writer.write("\r\n");
                    writer.flush();
                } catch (IOException ioe) {
                }
            });
        }

        /**
         * Drops queued records that have not run yet, then lets the record already running finish.
         */
        void exit() {
            mHandler.removeCallbacksAndMessages(null);
            quitSafely();
        }
    }
}
