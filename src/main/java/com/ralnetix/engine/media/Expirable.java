package com.ralnetix.engine.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.util.AssetRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The audio object behind SALAudio. Player callbacks arrive on another thread and only mark the
 * clip expired; the frame loop (V8Renderer.removeFinishedItems) then calls expire() on the GL
 * thread, which runs the script's completion function.
 */
public class Expirable {
    private MediaPlayer player;
    private ActionCallback onComplete;
    private volatile boolean expired;
    private boolean prepared, paused;
    private float volume = 1;

    public void setOnComplete(ActionCallback callback) {
        onComplete = callback;
    }

    /**
     * Any earlier playback of this object ends first. Background music (bgm) loops and so never
     * completes. A file that cannot be opened or played counts as ended.
     */
    public synchronized void play(String url, float volume, boolean bgm) {
        release();
        expired = false;
        paused = false;
        this.volume = volume;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            setSource(mp, url);
            mp.setLooping(bgm);
            mp.setOnPreparedListener(p -> onPrepared(p));
            mp.setOnCompletionListener(p -> onEnded(p));
            mp.setOnErrorListener((p, what, extra) -> {
                System.out.println("SAL audio error: " + url + " (" + what + ", " + extra + ")");
                onEnded(p);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            System.out.println("SAL audio error: " + url + " " + e);
            onEnded(mp);
        }
    }

    private synchronized void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        mp.setVolume(volume, volume);
        if (!paused) mp.start();
    }

    private synchronized void onEnded(MediaPlayer mp) {
        if (mp != player) return;
        release();
        expired = true;
    }

    public synchronized void pause() {
        paused = true;
        if (prepared && player.isPlaying()) player.pause();
    }

    public synchronized void resume() {
        if (!paused) return;
        paused = false;
        if (prepared) player.start();
    }

    /** Stopping drops the completion function; a tracked clip still leaves the engine's list. */
    public synchronized void stop() {
        onComplete = null;
        release();
        expired = true;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (prepared) player.setVolume(volume, volume);
    }

    public boolean isExpired() {
        return expired;
    }

    /** Runs the completion function once; called on the GL thread. */
    public void expire() {
        ActionCallback callback;
        synchronized (this) {
            release();
            callback = onComplete;
            onComplete = null;
        }
        if (callback != null) callback.onResult(null);
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    /** http(s) streams directly; other names resolve through AssetRegistry (file, then packaged asset). */
    static void setSource(MediaPlayer mp, String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            mp.setDataSource(url);
            return;
        }
        String path = AssetRegistry.getInstance().getFilePath(url);
        if (path != null) {
            mp.setDataSource(path);
            return;
        }
        AssetFileDescriptor fd = AssetRegistry.getInstance().openAssetFd(url);
        if (fd == null) throw new FileNotFoundException(url);
        try {
            mp.setDataSource(fd);
        } finally {
            fd.close();
        }
    }
}
