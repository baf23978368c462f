/*
 * Application subclass that installs multidex in onCreate and holds one static long,
 * lastPlayAudioTime.
 */
package com.jallanex.bantong;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class VTApp extends MultiDexApplication {
    public static long lastPlayAudioTime;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
    }
}
