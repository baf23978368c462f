/*
 * Builds a configured logger whose level methods turn a supplied stack frame and message into text
 * such as onCreate(Line:42) started. It prints that text to logcat under a module-prefixed tag and
 * passes it to the shared LogDumper, which writes to file only while started. A message goes out
 * only when the logger is debuggable and its level is at least the message's level constant.
 * Formatting uses a per-thread Formatter.
 */
package com.dravaren.basesdk.logger;

import android.annotation.SuppressLint;
import android.util.Log;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.Formatter;

public class VTLogger {

    /**
     * Higher numbers are more verbose: a logger set to LEVEL_INFO (3) emits error, warn and info
     * messages but drops debug (4) and verbose (5).
     */
    public static final int LEVEL_ERROR   = 1;
    public static final int LEVEL_WARN    = 2;
    public static final int LEVEL_INFO    = 3;
    public static final int LEVEL_DEBUG   = 4;
    public static final int LEVEL_VERBOSE = 5;

    private boolean debuggable;
    /**
     * Defaults to 0, below LEVEL_ERROR, so a logger built without setLogLevel emits nothing even
     * when debuggable.
     */
    private int level;
    private String appID = "";
    /**
     * Null unless set, in which case the logcat tag is the plain tag.
     */
    private String moduleName;

    /**
     * Formatter and its StringBuilder are not thread-safe, so each thread gets its own, created on
     * that thread's first format call.
     */
    private final ThreadLocal<MessageFormatter> thread_local_formatter =
            new ThreadLocal() {
                @Override
                protected Object initialValue() {
                    return createFormatter();
                }

                protected MessageFormatter createFormatter() {
                    return new MessageFormatter();
                }
            };

    private LogDumper logDumper = LogDumper.getInstance();

    private VTLogger() {

    }

    public void i(StackTraceElement element, String tag, String message) {
        if (debuggable && level >= LEVEL_INFO) {
            String content;
            content = generateMsg(element, message);
            Log.i(generateLogcatTag(moduleName, tag), content);
            // The file record carries the raw tag, not the module-prefixed logcat tag.
            logDumper.dump(appID, android.os.Process.myTid(), tag, content, "I", null);
        }
    }

    public void v(StackTraceElement element, String tag, String message) {
        if (debuggable && level >= LEVEL_VERBOSE) {
            String content;
            content = generateMsg(element, message);
            Log.v(generateLogcatTag(moduleName, tag), content);
            logDumper.dump(appID, android.os.Process.myTid(), tag, content, "V", null);
        }
    }

    public void d(StackTraceElement element, String tag, String message) {
        if (debuggable && level >= LEVEL_DEBUG) {
            String content;
            content = generateMsg(element, message);
            Log.d(generateLogcatTag(moduleName, tag), content);
            logDumper.dump(appID, android.os.Process.myTid(), tag, content, "D", null);
        }
    }

    public void w(StackTraceElement element, String tag, String message) {
        if (debuggable && level >= LEVEL_WARN) {
            String content;
            content = generateMsg(element, message);
            Log.w(generateLogcatTag(moduleName, tag), content);
            logDumper.dump(appID, android.os.Process.myTid(), tag, content, "W", null);
        }
    }

    public void e(StackTraceElement element, String tag, String message) {
        if (debuggable && level >= LEVEL_ERROR) {
            String content;
            content = generateMsg(element, message);
            Log.e(generateLogcatTag(moduleName, tag), content);
            logDumper.dump(appID, android.os.Process.myTid(), tag, content, "E", null);
        }
    }

    @SuppressLint("DefaultLocale")
    private String generateMsg(StackTraceElement element, String message) {
        String className = element.getClassName();
        int pos = className.lastIndexOf(".") + 1;
        String simpleClassName = className.substring(pos);
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();
        return format("%s(Line:%d) %s", methodName, lineNumber, message);
    }

    private String generateLogcatTag(@Nullable String module, @NonNull String tag) {
        // Module net with tag Http gives net-Http.
        return module != null ? module + "-" + tag : tag;
    }

    /**
     * Which frame index 4 lands on depends on call depth, so adding or removing a wrapper between
     * the logging call site and this method shifts which caller is returned.
     */
    public static StackTraceElement getCallerStackTraceElement() {
        return Thread.currentThread().getStackTrace()[4];
    }

    private class MessageFormatter {
        private StringBuilder buffer;
        private Formatter formatter;

        public MessageFormatter() {
            buffer = new StringBuilder();
            formatter = new Formatter(buffer);
        }

        public String format(String format, Object... args) {
            formatter.format(format, args);
            String logMessage = buffer.toString();
            // Clearing the buffer after each call keeps the next message on this thread from
            // including this one.
            buffer.setLength(0);
            return logMessage;
        }
    }

    public String format(String format, Object... args) {
        MessageFormatter messageFormatter = thread_local_formatter.get();
        return messageFormatter != null ? messageFormatter.format(format, args) : "";
    }

    /**
     * Each Builder owns one logger and build returns that same instance, so setters called after
     * build still change it.
     */
    public static class Builder {

        private VTLogger logger = new VTLogger();

        public Builder setDebuggable(boolean debuggable) {
            logger.debuggable = debuggable;
            return this;
        }

        public Builder setLogLevel(int level) {
            logger.level = level;
            return this;
        }

        public Builder setAppID(String appID) {
            logger.appID = appID;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            logger.moduleName = moduleName;
            return this;
        }

        public VTLogger build() {
            return logger;
        }
    }
}
