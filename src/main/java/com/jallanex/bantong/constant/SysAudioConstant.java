/*
 * Fixed table of the voice prompts, each a SysAudio pairing a number with an mp3 asset name, plus
 * arrays that group prompts played together or in turn. Every SysAudio created here gets its own
 * number: 1 to 19 for the named singles and 20 to 29 for the objects made inside the arrays. The
 * welcome arrays reuse the named objects rather than making new ones. Prompts from 20 on have no
 * constant of their own, so they are reached only through their array and index.
 */
package com.jallanex.bantong.constant;

import com.dravaren.vtbrsdk.audio.SysAudio;

/**
 * The app's voice prompts: each plays the asset it names.
 */
public class SysAudioConstant {
    /**
     * Each asset name is the constant's name in lower case with .mp3 added.
     */
    public static final SysAudio SYS_STARTUP_WELCOME = new SysAudio(1, "sys_startup_welcome.mp3");
    public static final SysAudio SYS_BR_PROLOGUE = new SysAudio(2, "sys_br_prologue.mp3");
    public static final SysAudio SYS_BR_SHOWCOVER = new SysAudio(3, "sys_br_showcover.mp3");
    public static final SysAudio SYS_BS_BOOK = new SysAudio(4, "sys_bs_book.mp3");
    public static final SysAudio SYS_BTN_EF_CLICK = new SysAudio(5, "sys_btn_ef_click.mp3");
    public static final SysAudio SYS_DOWNLOAD_BRPAGE = new SysAudio(6, "sys_download_brpage.mp3");
    public static final SysAudio SYS_DOWNLOAD_EF_DECOMPRESS = new SysAudio(7, "sys_download_ef_decompress.mp3");
    public static final SysAudio SYS_FINGER_TANGIBLE_BOOK = new SysAudio(8, "sys_finger_tangible_book.mp3");
    public static final SysAudio SYS_HTTPERROR_CONNECTFAILED = new SysAudio(9, "sys_httperror_connectfailed.mp3");
    public static final SysAudio SYS_HTTPERROR_NPAGETIMEOUT = new SysAudio(10, "sys_httperror_npagetimeout.mp3");
    public static final SysAudio SYS_NETWORK_DISCONNECTION = new SysAudio(11, "sys_network_disconnection.mp3");
    public static final SysAudio SYS_NETWORK_DOWNLOADFAILED = new SysAudio(12, "sys_network_downloadfailed.mp3");
    public static final SysAudio SYS_NETWORK_LICENSELOW = new SysAudio(13, "sys_network_licenselow.mp3");
    public static final SysAudio SYS_NETWORK_TIMEOUT = new SysAudio(14, "sys_network_timeout.mp3");
    public static final SysAudio SYS_NETWORK_UNSTABLE = new SysAudio(15, "sys_network_unstable.mp3");
    public static final SysAudio SYS_STARTUP_LICENSE_FALSE = new SysAudio(16, "sys_startup_license_false.mp3");
    public static final SysAudio SYS_STARTUP_NETWORK_OFF = new SysAudio(17, "sys_startup_network_off.mp3");
    public static final SysAudio SYS_STARTUP_UPDATE_DOWNLOADFAILED = new SysAudio(18, "sys_startup_update_downloadfailed.mp3");
    public static final SysAudio SYS_STARTUP_UPDATE_START = new SysAudio(19, "sys_startup_update_start.mp3");

    /**
     * Order matters here: the welcome plays before the reading prologue, and both are the same
     * objects as the constants above.
     */
    public static final SysAudio[] WELCOME_AUDIOS1 = {SYS_STARTUP_WELCOME, SYS_BR_PROLOGUE};
    /**
     * A one-element array, so the cover prompt can go wherever a list of prompts is taken.
     */
    public static final SysAudio[] WELCOME_AUDIOS2 = {SYS_BR_SHOWCOVER};
    /**
     * Each of these arrays holds two prompts numbered in sequence, and their SysAudio objects
     * exist only inside the array.
     */
    public static final SysAudio[] SYS_RES_DOWNLOAD_START_TIPS = {
            new SysAudio(20, "sys_res_download_start.mp3"), new SysAudio(21, "sys_res_download_wait.mp3")};
    public static final SysAudio[] SYS_RES_DOWNLOAD_TIPS = {
            new SysAudio(22, "sys_res_download_tips1.mp3"), new SysAudio(23, "sys_res_download_tips2.mp3")};
    public static final SysAudio[] SYS_APK_DOWNLOAD_TIPS = {
            new SysAudio(24, "sys_apk_download_tips1.mp3"), new SysAudio(25, "sys_apk_download_tips2.mp3")};
    public static final SysAudio[] SYS_BR_SHOWCOVER_TIPS = {
            new SysAudio(26, "sys_br_showcover_tips1.mp3"), new SysAudio(27, "sys_br_showcover_tips2.mp3")};
    public static final SysAudio[] SYS_BR_PAGETURN_TIPS = {
            new SysAudio(28, "sys_br_pageturn_tips1.mp3"), new SysAudio(29, "sys_br_pageturn_tips2.mp3")};
}
