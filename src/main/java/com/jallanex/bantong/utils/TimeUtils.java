/*
 * Reports whether interval milliseconds have passed since lastTime; non-positive intervals always
 * pass.
 */
package com.jallanex.bantong.utils;

public class TimeUtils {

    public static boolean isExceedTime(long lastTime, long interval) {
        if (interval <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        return (now - lastTime) >= interval;
    }
}
