/*
 * Receives the three kinds of heartbeat reply that LicenseManager.StartHeart acts on.
 */
package com.jallanex.bantong.utils;

public interface ILicenseManagerHeartbeat {
    void onTokenInvalid();
    void onLicenseInvalid(HeartbeatMsg msg);
    void onPushMsg(HeartbeatMsg msg);
}
