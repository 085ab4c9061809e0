/*
 * Robolectric tests of the script audio and video calls against ShadowMediaPlayer. setUp starts a
 * rig and creates empty a.mp3 and v.mp4 files in a temporary game root. Each file is registered
 * with 1000 ms of media info and no preparation delay, so the shadow players treat them as
 * one-second clips. Each player's shadow is collected in creation order. play advances the main
 * looper's clock, which drives the shadow players, then draws one frame so the engine can notice
 * completion and call back into the script.
 */
package com.ralnetix.engine.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnetix.bridge.ScriptRig;
import com.ralnetix.engine.core.EngineState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaScriptTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ScriptRig rig;

    @Before
    public void setUp() throws Exception {
        rig = ScriptRig.start(320, 480);
        EngineState.gameRootPath = tmp.getRoot().getPath();
        for (String name : new String[] {"a.mp3", "v.mp4"}) {
            DataSource source = DataSource.toDataSource(tmp.newFile(name).getAbsolutePath());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // players.get(0) is therefore the first player a script creates, and players.get(1) the
        // second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        rig.run("var ended = 0;");
    }

    /** Plays the players' clock on by millis, then runs a frame. */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        rig.frames(1);
    }

    @Test
    public void audioPlaysPausesResumesAndCompletesOnce() {
        rig.run("var a = SALAudio(); SAL_playAudio(a, 'a.mp3', 0.5, false, function () { ended++; });");
        play(0);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0);
        // 400 of the 1000 ms play before the pause; the paused 2000 ms must not complete the clip.
        play(400);
        rig.run("SAL_pauseAudio(a)");
        play(2000);
        assertEquals(State.PAUSED, player.getState());
        assertEquals("0", rig.ask("ended"));
        rig.run("SAL_resumeAudio(a); SAL_setAudioVolume(a, 0.2)");
        assertEquals(0.2f, player.getLeftVolume(), 0);
        play(700);
        // The 700 ms after resuming covers the remaining 600 ms, and the extra 2000 ms shows that
        // completion counts exactly once.
        play(2000);
        assertEquals("1", rig.ask("ended"));

        // background music loops and never completes; stop ends it without the function
        rig.run("var m = SALAudio(); SAL_playAudio(m, 'a.mp3', 1, true, function () { ended += 10; });");
        play(0);
        // 3500 ms is several times the clip's length, yet the looping player is still started.
        play(3500);
        assertEquals(State.STARTED, players.get(1).getState());
        rig.run("SAL_stopAudio(m)");
        play(0);
        assertEquals(State.END, players.get(1).getState());
        // a file that cannot be played counts as ended
        rig.run("SAL_playAudio(SALAudio(), 'none.mp3', 1, false, function () { ended += 100; });");
        play(0);
        // 101 is the earlier 1 plus this 100, which also shows that the stopped looping clip's
        // function never added its 10.
        assertEquals("101", rig.ask("ended"));
    }

    @Test
    public void videoReportsFinishedWhenItEnds() {
        rig.run("var v = SALVideo(false), l = SALVideo(true), x = SALVideo(false); SAL_playVideo(v, 'v.mp4');"
                + " SAL_playVideo(l, 'v.mp4'); SAL_playVideo(x, 'none.mp4');");
        play(0);
        // The missing file counts as finished at once, and playback of the others has just begun.
        assertEquals("[false,false,true]", rig.ask("[SAL_videoFinish(v), SAL_videoFinish(l), SAL_videoFinish(x)]"));
        play(500);
        assertEquals("false", rig.ask("SAL_videoFinish(v)"));
        play(600);
        play(2000);
        // By 1100 ms the non-looping video has passed its 1000 ms and is finished; the looping one
        // never reports finished.
        assertEquals("[true,false]", rig.ask("[SAL_videoFinish(v), SAL_videoFinish(l)]"));
    }
}
