package com.jallanex.bantong.utils;

public class HeartbeatMsg {
    public String title = "";
    public String content = "";
    public String confirm = "";
    public String confirmUrl = "";
    public String cancel = "";
    public String cancelUrl = "";
    public int id = 0;

    public HeartbeatMsg(String t, String c, String co, String coUrl, String ca, String caUrl, int i) {
        title = t;
        content = c;
        confirm = co;
        confirmUrl = coUrl;
        cancel = ca;
        cancelUrl = caUrl;
        id = i;
    }
}
