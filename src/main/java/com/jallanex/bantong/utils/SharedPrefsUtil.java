/*
 * Persists app flags, licenses, tokens, push-message counters, an advert timestamp and
 * eye-protection settings as key/value pairs in one private SharedPreferences file. Each public
 * getter or setter pairs a key constant with one of the private typed helpers. Those helpers
 * resolve the file through the application context on every call, so all callers read and write
 * the same store. Writes go through apply(), and some setters then also call commit(). Getters
 * fall back to false, 0, 0L or the empty string for keys never written.
 */
package com.jallanex.bantong.utils;

import android.content.Context;

public class SharedPrefsUtil {

    /**
     * Name of the preferences file shared by every key below; changing it means values already
     * saved under the old name are no longer read.
     */
    private static final String FILE_NAME = "miji-bantong-app";

    //注册米吉事件标志
    private static final String KEY_MJ_EVENT_FLAG = "mj_event_flag";

    //保存米吉License
    private static final String KEY_MJ_LICENSE = "mj_license";

    //保存米吉token
    private static final String KEY_MJ_TOKEN = "mj_token";

    //保存首次同意用户协议标志
    private static final String KEY_USER_AGREEMENT_FLAG = "userAgreement";

    //保存是否注册米吉标志
    private static final String KEY_REGISTER_MIJI_FLAG = "registerMIJI";

    //保存原始License
    private static final String KEY_ORIGIN_LICENSE = "originLicense";

    //保存授权license
    private static final String KEY_LICENSE = "license";

    //APP授权
    private static final String KEY_APP_AUTH_FLAG = "appAuth";

    // 广告页展示时间戳
    private static final String KEY_ADVERT_SHOW_TICK = "advertShowTick";

    //保护眼模式打开状态
    private static final String KEY_OPEN_EYE_MODE = "openEyeMode";

    //当前打开保护眼的view
    private static final String KEY_OPEN_VIEW = "openView";

    //保存push消息id
    private static final String KEY_PUSH_MSG_ID = "push_msg_id";

    //保存push消息展示次数
    private static final String KEY_PUSH_MSG_SHOW_CNT = "push_msg_show_cnt";

    /**
     * 获取push消息id
     * @param context
     * @return
     */
    public static int getKeyPushMsgId(final Context context) {
        // Returns 0 until an id has been saved; this key is both read and written as an int.
        return getInt(context, KEY_PUSH_MSG_ID, 0);
    }

    /**
     * 保存push消息id
     * @param context
     * @param id
     */
    public static void setKeyPushMsgId(final Context context, final int id) {
        putInt(context, KEY_PUSH_MSG_ID, id);
    }

    /**
     *  获取push消息展示的次数
     * @param context
     * @return
     */
    public static int getKeyPushMsgShowCnt(final Context context) {
        return getInt(context, KEY_PUSH_MSG_SHOW_CNT, 0);
    }

    /**
     *  保存push消息展示的次数
     * @param context
     * @param cnt
     */
    public static void setKeyPushMsgShowCnt(final Context context, final int cnt) {
        putInt(context, KEY_PUSH_MSG_SHOW_CNT, cnt);
    }

    /**
     * 保存注册米吉事件标志
     * @param context
     * @param flag
     */
    public static void setKeyMjEventFlag(final Context context, final boolean flag) {
        putBoolean(context, KEY_MJ_EVENT_FLAG, flag);
        // After the apply() write, runs a synchronous commit of a fresh editor, blocking the
        // caller until it finishes; the boolean result is discarded.
        commit(context);
    }

    /**
     * 获取注册米吉事件标志
     * @param context
     * @return
     */
    public static boolean getKeyMjEventFlag(final Context context) {
        return getBoolean(context, KEY_MJ_EVENT_FLAG, false);
    }

    /**
     * 保存米吉license
     * @param context
     * @param keyMjLicense
     */
    public static void setKeyMjLicense(final Context context, String keyMjLicense) {
        putString(context, KEY_MJ_LICENSE, keyMjLicense);
        commit(context);
    }

    /**
     * 获取米吉license
     * @param context
     * @return
     */
    public static String getKeyMjLicense(Context context) {
        // Returns the empty string when nothing was saved; passing null to the setter removes the
        // key, since SharedPreferences treats a null string as a removal.
        return getString(context, KEY_MJ_LICENSE, "");
    }

    /**
     * 保存米吉token
     * @param context
     * @param keyMjToken
     */
    public static void setKeyMjToken(final Context context, String keyMjToken) {
        putString(context, KEY_MJ_TOKEN, keyMjToken);
        commit(context);
    }

    /**
     * 获取米吉token
     * @param context
     * @return
     */
    public static String getKeyMjToken(Context context) {
        return getString(context, KEY_MJ_TOKEN, "");
    }

    /**
     * 保存是否同意用户协议
     * @param context
     */
    public static void setKeyUserAgreementFlag(final Context context, boolean flag) {
        // Unlike the MJ setters above, this one only applies the value and does not follow with
        // commit().
        putBoolean(context, KEY_USER_AGREEMENT_FLAG, flag);
    }

    /**
     * 获取是否同意用户协议
     * @param context
     * @return
     */
    public static boolean getKeyUserAgreementFlag(Context context) {
        return getBoolean(context, KEY_USER_AGREEMENT_FLAG, false);
    }

    /**
     * 保存是否注册米吉
     * @param context
     */
    public static void setKeyRegisterMijiFlag(final Context context, boolean flag) {
        putBoolean(context, KEY_REGISTER_MIJI_FLAG, flag);
    }

    /**
     * 获取是否注册米吉
     * @param context
     * @return
     */
    public static boolean getKeyRegisterMijiFlag(Context context) {
        return getBoolean(context, KEY_REGISTER_MIJI_FLAG, false);
    }

    /**
     * 保存原始License
     * @param context
     */
    public static void setKeyOriginLicense(final Context context, String license) {
        putString(context, KEY_ORIGIN_LICENSE, license);
    }

    /**
     * 获取原始License
     * @param context
     * @return
     */
    public static String getKeyOriginLicense(Context context) {
        return getString(context, KEY_ORIGIN_LICENSE, "");
    }


    /**
     * 保存授权码
     * @param context
     * @param license 授权码
     */
    public static void setLicense(final Context context, final String license) {
        putString(context, KEY_LICENSE, license);
        // Saving a new license also resets the register flag to false, so getKeyRegisterMijiFlag
        // reports false until it is set to true again; both writes are applied before the
        // commit().
        setKeyRegisterMijiFlag(context, false);
        commit(context);
    }

    /**
     * 获取授权码
     * @param context
     * @return
     */
    public static String getLicense(final Context context) {
        return getString(context, KEY_LICENSE, "");
    }

    public static boolean getAppAuthFlag(final Context context) {
        return getBoolean(context, KEY_APP_AUTH_FLAG, false);
    }

    public static void setAppAuthFlag(final Context context, final boolean auth) {
        putBoolean(context, KEY_APP_AUTH_FLAG, auth);
        commit(context);
    }

    public static long getAdvertShowTick(final Context context) {
        // Returns 0L when no tick has been saved.
        return getLong(context, KEY_ADVERT_SHOW_TICK, 0L);
    }

    public static void setAdvertShowTick(final Context context, final long tick) {
        putLong(context, KEY_ADVERT_SHOW_TICK, tick);
    }

    /**
     * 获取保护眼值
     * @param context
     * @return
     */
    public static boolean getOpenEyeMode(final Context context) {
        return getBoolean(context, KEY_OPEN_EYE_MODE, false);
    }

    /**
     * 保存保护眼值
     * @param context
     * @param isOpen
     */
    public static void setOpenEyeMode(final Context context, final boolean isOpen) {
        putBoolean(context, KEY_OPEN_EYE_MODE, isOpen);
    }

    /**
     * 获取保护眼时，展示的view
     * @param context
     * @return
     */
    public static int getOpenView(final Context context) {
        // Returns 0 when no view id has been saved, so a stored 0 cannot be told apart from an
        // unset value.
        return getInt(context, KEY_OPEN_VIEW, 0);
    }

    /**
     * 保存保护眼时，展示的view
     * @param context
     * @param viewId
     */
    public static void setOpenView(final Context context, final int viewId) {
        putInt(context, KEY_OPEN_VIEW, viewId);
    }

    private static String getString(Context context, String key, String defaultValue) {
        // Reading a key that was stored with a different type makes SharedPreferences throw
        // ClassCastException, so each key must keep one type.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background without
        // reporting failure.
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    private static void putInt(Context context, String key, int value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    private static long getLong(Context context, String key, long defaultValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    private static void putLong(Context context, String key, long value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    private static boolean commit(Context context) {
        // edit() returns a new editor with no changes of its own; commit() runs synchronously on
        // the calling thread and returns whether the write succeeded.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().commit();
    }

}
