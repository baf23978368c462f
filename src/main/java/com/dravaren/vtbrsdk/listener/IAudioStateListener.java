package com.dravaren.vtbrsdk.listener;

/**
 * Start and end of an audio, on the main thread: type 2 is a page's voice with the page id, any
 * other type is a system prompt with the prompt's id.
 */
public interface IAudioStateListener {
    void onAudioStart(int type, int id);

    /**
     * Also called when the audio is stopped, not only when it plays out.
     */
    void onAudioComplete(int type, int id);
}
