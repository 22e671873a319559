/*
 * Lifecycle contract shared by the renderers, plus surface, audio-gating and readiness hooks.
 */
package com.vm5.adplay.player.renderer;

import android.view.Surface;

public interface TrackRenderer {
    public void prepare();

    public void start();

    public void stop();

    public void release();

    public void setSurface(Surface s);

    public void setAudioPlaying(boolean playing);

    public boolean isReady();
}
