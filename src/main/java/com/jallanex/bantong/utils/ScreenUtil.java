/*
 * Screen helpers: dp to pixel conversion and a landscape check.
 */
package com.jallanex.bantong.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtil {

    /**
     * Adding 0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLand(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
