/*
 * Wraps a PopupWindow whose content is a layout inflated with no parent, sized by the width and
 * height given.
 */
package com.jallanex.bantong.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup showing a layout at a given size.
 */
public class CustomPopupWindow {
    private final PopupWindow mPopupWindow;

    public CustomPopupWindow(Context context, int layoutId, float width, float height) {
        // The float sizes are truncated to whole pixels, so 120.9 becomes 120.
        mPopupWindow = new PopupWindow(LayoutInflater.from(context).inflate(layoutId, null), (int) width, (int) height);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismissPop() {
        // Checking first means calling this twice, or before the popup is shown, does nothing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
