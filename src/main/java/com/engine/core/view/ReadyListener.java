/*
 * Callback the renderer runs on the GL thread once a new script runtime is ready.
 */
package com.engine.core.view;

public interface ReadyListener {

    public void onReady();

}
