package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * The game's side of the kit: continuePlay once the user is signed in, exit when play must stop.
 */
public interface AntiAddictionCheckCallback {
    void continuePlay();

    void exit();
}
