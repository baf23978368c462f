package com.jallanex.bantong.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Eye protection: a warm tint view over the screen and a dimmer window while it is on.
 */
public class ProtectEyeModuleUtils {
    /**
     * While the mode is on, window brightness is half of full, on the 0 to 1 scale.
     */
    private static final float EYE_MODE_BRIGHTNESS = 0.5f;

    private static class InstanceHolder {
        private static final ProtectEyeModuleUtils instance = new ProtectEyeModuleUtils();
    }

    public static ProtectEyeModuleUtils getInstance() {
        return InstanceHolder.instance;
    }

    public void openWindowLight(Activity activity, View tint, boolean open) {
        // A null tint view still changes the brightness.
        if (tint != null) {
            tint.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Turning the mode off hands brightness back to the system setting instead of fixing a
        // level.
        params.screenBrightness = open ? EYE_MODE_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Applies the stored mode again, after a touch may have brought the screen back.
     */
    public void touchWindow(Activity activity, View tint) {
        openWindowLight(activity, tint, SharedPrefsUtil.getOpenEyeMode(activity));
    }
}
