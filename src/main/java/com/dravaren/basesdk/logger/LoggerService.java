package com.dravaren.basesdk.logger;

import android.content.Context;

/**
 * Singleton entry point: start() installs the crash handler and starts writing log records to their
 * file; stop() ends that writing.
 */
public class LoggerService {

    private LogDumper logDumper = LogDumper.getInstance();
    private CrashHandler crashHandler = CrashHandler.getInstance();

    private LoggerService() {

    }

    public static LoggerService getInstance() {
        return LoggerService.SingletonHolder.sInstance;
    }

    /**
     * Installs the process-wide uncaught-exception handler. Calling it again re-chains the
     * handler.
     */
    public void start(Context ctx) {
        crashHandler.init(ctx);
        logDumper.start();
    }

    public void stop() {
        logDumper.stop();
    }


    public static class SingletonHolder {
        private static final LoggerService sInstance = new LoggerService();
    }
}
