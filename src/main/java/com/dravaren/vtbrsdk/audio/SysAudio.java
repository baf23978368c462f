package com.dravaren.vtbrsdk.audio;

/**
 * A system prompt: its id and the asset file it plays.
 */
public class SysAudio {
    private final int id;
    private final String assetName;

    /**
     * id is what audio listeners receive; assetName is opened from the app's assets.
     */
    public SysAudio(int id, String assetName) {
        this.id = id;
        this.assetName = assetName;
    }

    public int getId() {
        return id;
    }

    public String getAssetName() {
        return assetName;
    }
}
