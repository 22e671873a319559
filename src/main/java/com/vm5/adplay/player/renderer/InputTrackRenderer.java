/*
 * Base for renderers that send input to a data source rather than decode media from it. prepare,
 * start and release pass straight to the source, while stop, setSurface and setAudioPlaying do
 * nothing here. isReady depends only on the source. notifyPlayerEvent lets subclasses report
 * numeric events to the player's handler.
 */
package com.vm5.adplay.player.renderer;

import android.os.Handler;
import android.view.Surface;

import com.vm5.adplay.player.datasource.DataSource;

public abstract class InputTrackRenderer implements TrackRenderer {
    /**
     * May be null; every lifecycle call checks for null before touching it.
     */
    protected DataSource mSource;
    private Handler handler = null;

    public InputTrackRenderer(DataSource source, Handler handler) {
        mSource = source;
        this.handler = handler;
    }

    @Override
    public void prepare() {
        if (mSource != null) {
            mSource.prepare();
        }
    }

    @Override
    public void start() {
        if (mSource != null) {
            mSource.start();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {
        if (mSource != null) {
            mSource.release();
        }
    }

    @Override
    public void setSurface(Surface s) {

    }

    @Override
    public void setAudioPlaying(boolean playing) {

    }

    @Override
    public boolean isReady() {
        return mSource != null && mSource.isReady();
    }

    /**
     * Sends the code as the `what` of an empty message; does nothing when no handler was given.
     */
    protected void notifyPlayerEvent(int event) {
        if (handler != null) {
            handler.sendEmptyMessage(event);
        }
    }
}
