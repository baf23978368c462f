/*
 * A single instance keeps two separate tracks. The prompt track is the queue plus currentSys and
 * sysPlayer. The page track is the voice paths and index, the effect players, the background
 * player and the paused players. Calls that change playback move to the main thread through
 * onMain, so this state is only changed there. Completion listeners keep each chain going: a
 * finished prompt calls endSys, which starts the next prompt, and a finished voice calls
 * playNextVoice again. Listener callbacks are always posted to the main handler, never run inline.
 * init must run first, because prompt assets are opened through its Context.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays the system prompts (one queue, in order) and a page's audio: its voice items one after
 * another, its effects at once and its background music looped. Everything runs on the main
 * thread; listeners hear of a prompt or a page voice when it starts and when it ends, played out or
 * stopped. A prompt whose asset can't be opened ends at once.
 */
public class VTAudioCtrl {
    private static final String TAG = "VTAudioCtrl";
    /**
     * The type argument passed to the listener: TYPE_SYS comes with a prompt id, TYPE_VOICE with a
     * page id.
     */
    public static final int TYPE_SYS = 1;
    public static final int TYPE_VOICE = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Volatile because it may be set from any thread while the posted callbacks read it on the
     * main thread.
     */
    private volatile IAudioStateListener listener;

    /**
     * Prompts still waiting, in play order. currentSys is set before its player is opened, so
     * endSys can match both a completion and a failure against it.
     */
    private final LinkedList<SysAudio> sysQueue = new LinkedList<>();
    private SysAudio currentSys;
    private MediaPlayer sysPlayer;

    /**
     * voicePaths is a copy of the caller's list, so later changes to that list don't affect the
     * page. voiceIndex is the next path to try.
     */
    private List<String> voicePaths = new ArrayList<>();
    private int voiceIndex;
    private int voicePageId;
    /**
     * Volatile because isVoicePlaying and isAllStopButBgm read it without moving to the main
     * thread.
     */
    private volatile MediaPlayer voicePlayer;
    private final List<MediaPlayer> effectPlayers = new ArrayList<>();
    private MediaPlayer bgmPlayer;
    /**
     * Only players that pauseAllAudios actually paused, so resumeAllAudios restarts nothing that
     * had already ended.
     */
    private final List<MediaPlayer> pausedPlayers = new ArrayList<>();

    private VTAudioCtrl() {
    }

    /**
     * The JVM creates the holder class, and with it the instance, on the first getInstance call,
     * and does so only once.
     */
    private static class InstanceHolder {
        private static final VTAudioCtrl instance = new VTAudioCtrl();
    }

    public static VTAudioCtrl getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public void setAudioStateListener(IAudioStateListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the prompts playing or waiting and plays this one.
     */
    public void playSysAudio(SysAudio audio) {
        playSysAudios(new SysAudio[]{audio});
    }

    /**
     * Stops the prompts playing or waiting and plays these in order.
     */
    public void playSysAudios(SysAudio[] audios) {
        onMain(() -> {
            sysQueue.clear();
            // The stopped prompt gets its onAudioComplete before new ones start. A completion or
            // failure already posted for it is then ignored, because currentSys no longer matches
            // in endSys.
            stopSys();
            Collections.addAll(sysQueue, audios);
            playNextSys();
        });
    }

    /**
     * Stops the page audio playing and plays a page's: voice files in order, effects and looped
     * background music alongside. Unplayable files are skipped.
     */
    public void playPageAudio(int pageId, List<String> voices, List<String> effects, List<String> bgMusic) {
        onMain(() -> {
            // Stopping first releases the previous page's players and sends its voice completion
            // before any new file is opened.
            stopPage();
            for (String effect : effects) {
                MediaPlayer player = open(effect);
                if (player != null) {
                    effectPlayers.add(player);
                    // Each effect removes itself when it finishes, so effectPlayers holds only
                    // unfinished effects; isAllStopButBgm counts on that.
                    player.setOnCompletionListener(mp -> {
                        effectPlayers.remove(mp);
                        mp.release();
                    });
                    player.start();
                }
            }
            if (!bgMusic.isEmpty()) {
                // Only the first entry is played. For example, bgMusic [a, b] loops a, and b is
                // never opened.
                bgmPlayer = open(bgMusic.get(0));
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    bgmPlayer.start();
                }
            }
            if (!voices.isEmpty()) {
                voicePaths = new ArrayList<>(voices);
                voiceIndex = 0;
                voicePageId = pageId;
                // Start is sent before the first voice is tried. If every voice fails, the
                // listener still sees start and then complete, in that order. An empty voice list
                // sends neither.
                notifyStart(TYPE_VOICE, pageId);
                playNextVoice();
            }
        });
    }

    /**
     * True while a page's voice plays and is not paused.
     */
    public boolean isVoicePlaying() {
        // A local copy, so the null check and the contains call look at the same player.
        MediaPlayer player = voicePlayer;
        return player != null && !pausedPlayers.contains(player);
    }

    /**
     * True when no prompt, voice or effect plays; background music may.
     */
    public boolean isAllStopButBgm() {
        // A paused voice still counts as playing here, because voicePlayer stays set while it is
        // paused.
        return currentSys == null && voicePlayer == null && effectPlayers.isEmpty();
    }

    public void stopAllAudios() {
        onMain(() -> {
            sysQueue.clear();
            stopSys();
            stopPage();
        });
    }

    /**
     * Pauses the page audio; prompts go on.
     */
    public void pauseAllAudios() {
        onMain(() -> {
            // voicePlayer and bgmPlayer may be null, and the null check below skips them. Only
            // players that are actually playing get paused and recorded, so a second call adds
            // nothing twice.
            List<MediaPlayer> players = new ArrayList<>(effectPlayers);
            players.add(voicePlayer);
            players.add(bgmPlayer);
            for (MediaPlayer player : players) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                    pausedPlayers.add(player);
                }
            }
        });
    }

    public void resumeAllAudios() {
        onMain(() -> {
            for (MediaPlayer player : pausedPlayers) {
                player.start();
            }
            pausedPlayers.clear();
        });
    }

    private void playNextSys() {
        // poll returns null once the queue is empty, which ends the chain.
        final SysAudio audio = sysQueue.poll();
        if (audio == null) {
            return;
        }
        currentSys = audio;
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(audio.getAssetName());
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // The lambda captures its own prompt, so endSys can tell a stale completion from the
            // current one.
            player.setOnCompletionListener(mp -> endSys(audio));
            player.prepare();
            player.start();
            sysPlayer = player;
            // Start is sent only after start() returned. A prompt that fails gets a completion but
            // no start.
            notifyStart(TYPE_SYS, audio.getId());
        } catch (IOException | RuntimeException e) {
            LogUtils.w(TAG, "prompt " + audio.getAssetName() + " not played: " + e);
            // Posting endSys instead of calling it keeps a run of failing prompts from nesting
            // playNextSys calls inside each other.
            handler.post(() -> endSys(audio));
        }
    }

    private void endSys(SysAudio audio) {
        // An identity check: a completion for a prompt that was already stopped or replaced does
        // nothing, so no completion is sent twice.
        if (currentSys != audio) {
            return;
        }
        // The player is released before the next prompt is opened, and the completion is posted
        // before that prompt's start.
        releaseSys();
        notifyComplete(TYPE_SYS, audio.getId());
        playNextSys();
    }

    private void stopSys() {
        // Captured here because releaseSys clears currentSys.
        SysAudio stopped = currentSys;
        releaseSys();
        if (stopped != null) {
            notifyComplete(TYPE_SYS, stopped.getId());
        }
    }

    private void releaseSys() {
        // Cleared even when there is no player. A failed prompt still waiting for its posted
        // endSys is completed by stopSys instead, and only once.
        currentSys = null;
        if (sysPlayer != null) {
            sysPlayer.release();
            sysPlayer = null;
        }
    }

    private void playNextVoice() {
        while (voiceIndex < voicePaths.size()) {
            // voiceIndex moves forward before each attempt, so a failed path is never retried.
            // With [a, b, c] and a failing, b plays at index 2, and c is tried when b ends.
            MediaPlayer player = open(voicePaths.get(voiceIndex++));
            if (player != null) {
                voicePlayer = player;
                player.setOnCompletionListener(mp -> {
                    // Only the current voice's completion moves the chain on.
                    if (voicePlayer == mp) {
                        mp.release();
                        voicePlayer = null;
                        playNextVoice();
                    }
                });
                player.start();
                return;
            }
        }
        // Every path has been tried, so the page's completion is posted once here.
        voicePlayer = null;
        notifyComplete(TYPE_VOICE, voicePageId);
    }

    private void stopPage() {
        // Cleared first, so resumeAllAudios can't restart a player released below.
        pausedPlayers.clear();
        for (MediaPlayer player : effectPlayers) {
            player.release();
        }
        effectPlayers.clear();
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
            // Sent only when a voice was still playing. A page whose voices already ran out was
            // completed in playNextVoice, so this doesn't send a second completion.
            notifyComplete(TYPE_VOICE, voicePageId);
        }
    }

    /**
     * Returns a prepared player, or null after releasing it, so callers only skip nulls.
     */
    private MediaPlayer open(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (IOException | RuntimeException e) {
            LogUtils.w(TAG, "audio " + path + " not played: " + e);
            player.release();
            return null;
        }
    }

    private void notifyStart(int type, int id) {
        // The listener is read when the posted runnable runs, so a listener cleared in the
        // meantime gets nothing.
        handler.post(() -> {
            IAudioStateListener l = listener;
            if (l != null) {
                l.onAudioStart(type, id);
            }
        });
    }

    private void notifyComplete(int type, int id) {
        handler.post(() -> {
            IAudioStateListener l = listener;
            if (l != null) {
                l.onAudioComplete(type, id);
            }
        });
    }

    private void onMain(Runnable runnable) {
        // On the main thread the change is done before the call returns; from any other thread the
        // call returns first and the change runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
