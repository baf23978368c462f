package com.dravaren.vtbrsdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders of the SDK's files.
 */
public class PathUtils {
    /**
     * The app's private download folder: the update APK and the books' audio.
     */
    public static String getDownloadDirPath(Context context) {
        File dir = new File(context.getFilesDir(), "download");
        // Creates the folder and any missing parents on first use; a folder that already exists is
        // fine.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
