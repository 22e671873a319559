/*
 * Shared lifecycle for MediaCodec-based renderers. prepare creates a decoder from the format's
 * MIME type and prepares the source, and start starts the codec and then the source. release stops
 * and frees the codec and then the source, nulling both. Subclasses configure the codec, run their
 * own decode thread and track progress through the integer state constants. Failures while
 * creating or starting the codec are only logged, so subclasses test mCodec for null.
 */
package com.vm5.adplay.player.renderer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.vm5.adplay.player.datasource.DataSource;
import com.vm5.utils.AdLog;

public abstract class MediaCodecTrackRenderer implements TrackRenderer {
    protected static final int STATE_UNPREPARED = 0;
    protected static final int STATE_PREPARED = 1;
    protected static final int STATE_STARTED = 2;
    /**
     * Negative so that it can never be mistaken for a step in the prepare/start sequence.
     */
    protected static final int STATE_RELEASED = -1;

    protected MediaCodec mCodec;
    protected DataSource mSource;
    protected MediaFormat mMediaFormat;

    private Handler handler = null;
    private int state;

    public MediaCodecTrackRenderer(DataSource source, MediaFormat f, Handler handler) {
        mSource = source;
        mMediaFormat = f;

        this.handler = handler;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected int getState() {
        return this.state;
    }

    protected boolean isPrepared() {
        return (getState() == STATE_PREPARED);
    }

    protected boolean isReleased() {
        return (getState() == STATE_RELEASED);
    }

    @Override
    public void prepare() {
        try {
            // On failure mCodec stays null, and the source is still prepared below.
            mCodec = MediaCodec.createDecoderByType((mMediaFormat.getString(MediaFormat.KEY_MIME)));
        } catch (Exception e) {
            AdLog.e("Exception found when createDecoderByType: " + e.getMessage());
        }

        if (mSource != null) {
            mSource.prepare();
        }
    }

    @Override
    public void start() {
        // Codec errors here are only logged, so the source is started even if the codec did not
        // start.
        if (mCodec != null) {
            try {
                mCodec.start();
            } catch (Exception e) {
                AdLog.e("Exception found when starting mediacodec: " + e.getMessage());
            }
        }

        if (mSource != null) {
            mSource.start();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {
        if (mCodec != null) {
            try {
                // A failure to stop is ignored so that release is still attempted.
                mCodec.stop();
            } catch (Exception e) {

            } finally {
                try {
                    mCodec.release();
                    mCodec = null;
                } catch (Exception e) {

                } finally {
                    // Set again in the finally block so the reference is cleared even when release
                    // throws.
                    mCodec = null;
                }
            }
        }

        if (mSource != null) {
            mSource.release();
            // Nulled after release, so isReady returns false and a repeat release skips the
            // source.
            mSource = null;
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
     * The event code becomes the message's `what`; without a handler the event is dropped.
     */
    protected void notifyPlayerEvent(int event) {
        if (handler != null) {
            handler.sendEmptyMessage(event);
        }
    }
}
