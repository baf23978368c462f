package com.jallanex.bantong;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mj.bantong";
    public static final String APP_LABEL = "伴瞳阅读";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "MIJI";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final boolean HAS_U3D = false;
    public static final int LAUNCH_MODE = 1;
    public static final String LICENSE = "";
    public static final String UDID_TYPE = "DRAVAREN_ID";
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "1.0.9";
}
