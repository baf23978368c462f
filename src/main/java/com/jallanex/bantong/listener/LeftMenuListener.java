package com.jallanex.bantong.listener;

/**
 * The settings menu's eye-protection switch.
 */
public interface LeftMenuListener {
    /**
     * The main screen stores the choice and applies it to its window at once.
     */
    void openProtectEyeMode();

    void closeProtectEyeMode();
}
