/*
 * Plain holder for one heartbeat notice: a title and body, two buttons each with a label and a
 * link, and a numeric id. LicenseManager fills it from the data object of a heartbeat reply.
 */
package com.jallanex.bantong.utils;

public class HeartbeatMsg {
    public String title = "";
    public String content = "";
    public String confirm = "";
    public String confirmUrl = "";
    public String cancel = "";
    public String cancelUrl = "";
    /**
     * The constructor, the class's only one, overwrites every initialiser above.
     */
    public int id = 0;

    public HeartbeatMsg(String title, String content, String confirm, String confirmUrl, String cancel, String cancelUrl, int id) {
        this.title = title;
        this.content = content;
        this.confirm = confirm;
        this.confirmUrl = confirmUrl;
        this.cancel = cancel;
        this.cancelUrl = cancelUrl;
        this.id = id;
    }
}
