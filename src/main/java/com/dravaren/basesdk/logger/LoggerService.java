package com.dravaren.basesdk.logger;

import android.content.Context;

/**
 * Singleton entry point. Only the crash handler is wired up by start(), and stop() does nothing.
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
    }

    public void stop() {
    }


    public static class SingletonHolder {
        private static final LoggerService sInstance = new LoggerService();
    }
}
