/*
 * Carries a license login result: a token with an expire value, an activation-expired flag, an
 * openId, a fingerRead code and a qrCode. Only activeExpired has a setter, and qrCode starts as
 * null.
 */
package com.dravaren.basesdk.network.entity;

public class LoginEntity {

    private String token;
    private int expire;
    private boolean activeExpired;

    public boolean isActiveExpired() {
        return activeExpired;
    }

    public void setActiveExpired(boolean activeExpired) {
        this.activeExpired = activeExpired;
    }

    private String openId;
    private int fingerRead;
    private String qrCode = null;

    public String getToken() {
        return this.token;
    }

    public int getExpire() {
        return this.expire;
    }

    public String getOpenId() {
        return this.openId;
    }

    public int getFingerRead() {
        return this.fingerRead;
    }

    public String getQrCode(){
        return qrCode;
    }
}
