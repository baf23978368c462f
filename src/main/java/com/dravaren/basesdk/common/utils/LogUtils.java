/*
 * Sends the SDK's log lines at five levels to one shared VTLogger, built with the module name
 * "basesdk", debugging on and the verbose level. Each public method passes its level and text to a
 * private helper, which looks up the calling frame and forwards the line, with that frame, to the
 * logger method of the same level.
 */
package com.dravaren.basesdk.common.utils;

import com.dravaren.basesdk.logger.VTLogger;

/**
 * The SDK's log calls. Each public method goes through log(), so VTLogger finds the caller two
 * frames below it.
 */
public class LogUtils {
    /**
     * Built once when the class loads, so every caller in the SDK shares this one logger and its
     * settings.
     */
    private static final VTLogger logger = new VTLogger.Builder()
            .setDebuggable(true)
            .setLogLevel(VTLogger.LEVEL_VERBOSE)
            .setModuleName("basesdk")
            .build();

    public static void v(String tag, String msg) {
        log(VTLogger.LEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(VTLogger.LEVEL_DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(VTLogger.LEVEL_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(VTLogger.LEVEL_WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(VTLogger.LEVEL_ERROR, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        // The caller is looked up here, at a fixed call depth, so the helper must stay private and
        // be called only by the five level methods.
        StackTraceElement caller = VTLogger.getCallerStackTraceElement();
        switch (level) {
            case VTLogger.LEVEL_VERBOSE:
                logger.v(caller, tag, msg);
                break;
            case VTLogger.LEVEL_DEBUG:
                logger.d(caller, tag, msg);
                break;
            case VTLogger.LEVEL_INFO:
                logger.i(caller, tag, msg);
                break;
            case VTLogger.LEVEL_WARN:
                logger.w(caller, tag, msg);
                break;
            // Any level not named above, including an unknown value, is logged as an error.
            default:
                logger.e(caller, tag, msg);
                break;
        }
    }
}
