/*
 * One-method callback through which something asks for the settings menu to open.
 */
package com.jallanex.bantong.listener;

public interface DrawerLayoutListener {
    void openSettingMenu();
}
