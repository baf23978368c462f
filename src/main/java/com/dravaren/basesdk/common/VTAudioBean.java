package com.dravaren.basesdk.common;

/**
 * One audio item of a recognized page: its id and the address of its file (an audio file, or a zip
 * holding it).
 */
public class VTAudioBean {
    private int id;
    /**
     * The file name on the device is the part of this url after its last '/'.
     */
    private String url;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
