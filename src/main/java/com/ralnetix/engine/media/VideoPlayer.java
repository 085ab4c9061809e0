package com.ralnetix.engine.media;

import android.media.MediaPlayer;

/**
 * The video object behind SALVideo. It plays the file's sound through MediaPlayer; its frames are
 * not drawn. isFinished() turns true when a non-looping video ends or cannot be played.
 */
public class VideoPlayer {
    private final boolean looping;
    private MediaPlayer player;
    private volatile boolean finished;

    public VideoPlayer(boolean looping) {
        this.looping = looping;
    }

    /** Starts url from the beginning; a muted video plays without sound. */
    public synchronized void play(String url, boolean muted) {
        release();
        finished = false;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            Expirable.setSource(mp, url);
            mp.setLooping(looping);
            mp.setOnPreparedListener(p -> {
                synchronized (VideoPlayer.this) {
                    if (p != player) return;
                    if (muted) p.setVolume(0, 0);
                    p.start();
                }
            });
            mp.setOnCompletionListener(p -> onEnded(p));
            mp.setOnErrorListener((p, what, extra) -> {
                System.out.println("SAL video error: " + url + " (" + what + ", " + extra + ")");
                onEnded(p);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            System.out.println("SAL video error: " + url + " " + e);
            onEnded(mp);
        }
    }

    private synchronized void onEnded(MediaPlayer mp) {
        if (mp != player) return;
        release();
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    private void release() {
        if (player != null) player.release();
        player = null;
    }
}
