/*
 * Decodes an H.264-style byte stream onto a Surface. A surface must be set before prepare, which
 * configures the codec to render to it. start launches a worker that reads chunks from the source,
 * cuts each one at 00 00 00 01 start codes, queues every unit to the codec, and releases each
 * decoded frame, rendering it when it is non-empty. stop raises stopRequested, and release joins
 * the worker before freeing the codec and source.
 */
package com.vm5.adplay.player.renderer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.vm5.adplay.player.DataChunk;
import com.vm5.adplay.player.datasource.DataSource;
import com.vm5.utils.AdLog;
import com.vm5.utils.KMPMatch;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    private static final String TAG = "MediaCodecVideoTrackRenderer";

    private volatile boolean stopRequested = false;
    private Surface surface = null;
    private Thread decodeThread;

    public MediaCodecVideoTrackRenderer(DataSource source, MediaFormat f, Handler handler) {
        super(source, f, handler);
        setState(STATE_UNPREPARED);
    }

    @Override
    public void prepare() {
        // Without a surface nothing is created and the state stays STATE_UNPREPARED, so a later
        // start is refused.
        if (surface == null) {
            AdLog.d(TAG, "prepare invalid: need setSurface first");
            return;
        }

        super.prepare();
        // Codec creation failed in the base class; 1201 is posted and the renderer stays
        // unprepared.
        if (mCodec == null) {
            notifyPlayerEvent(1201);
            return;
        }
        mCodec.configure(mMediaFormat, surface, null, 0);
        setState(STATE_PREPARED);
    }

    @Override
    public void start() {
        if (!isPrepared()) {
            AdLog.e(TAG, "start invalid: not prepare yet: " + getState());
            return;
        }

        super.start();
        startDecodeThread();
        setState(STATE_STARTED);
    }

    @Override
    public void stop() {
        super.stop();

        if (decodeThread != null && decodeThread.isAlive()) {
            AdLog.d(TAG, "stopStreaming: " + decodeThread.isAlive() + ", " + decodeThread.getState());
            stopRequested = true;
        }
    }

    @Override
    public void release() {
        stop();
        // The worker must exit before super.release frees the codec and nulls mSource, because it
        // calls into both.
        try {
            if (decodeThread != null) {
                decodeThread.join();
            }
        } catch (InterruptedException ignore) {
        }
        super.release();
        setState(STATE_RELEASED);
    }

    @Override
    public void setSurface(Surface s) {
        // Only stores the surface; it takes effect on the next prepare, which passes it to
        // configure.
        if (surface != s) {
            surface = s;
        }
    }

    private void startDecodeThread() {
        decodeThread = new Thread(new VideoDecodeTask());
        if (decodeThread.getState() == Thread.State.NEW) {
            decodeThread.start();
        }
    }

    /**
     * Whether the loop ends normally or with an exception, 1202 is always posted at the end; an
     * exception first posts 1201.
     */
    private class VideoDecodeTask implements Runnable {
        @Override
        public void run() {
            try {
                decodeVideo();
            } catch (Exception e) {
                AdLog.d(TAG, "Exception found in decodeThread: " + e.getMessage());
                notifyPlayerEvent(1201);
            } finally {
                notifyPlayerEvent(1202);
            }
        }
    }


    private void decodeVideo() {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        byte[] pfx = {0, 0, 0, 1};  // Use 00 00 00 01 as Nal start prefix
        // A fixed 4-byte chunk that the loop falls back to, explained at lastIncompleteChunk
        // below.
        byte[] header = {0, 0, 1, 32};

        DataChunk newChunk = null;
        DataChunk lastIncompleteChunk = null;
        while (!stopRequested) {
            newChunk = mSource.readData();

            if (newChunk == null) {
                try {
                    // Fixed 30 ms wait when the source has nothing ready.
                    Thread.sleep(30);
                } catch (InterruptedException ignore) {
                }
                // Before the first real chunk, an empty read just loops. After that, the stored
                // header chunk is fed to the codec instead.
                if (lastIncompleteChunk == null) {
                    continue;
                } else {
                    newChunk = lastIncompleteChunk;
                }
            }

            int remainingSize = newChunk.getSize();
            byte[] byteBuf = newChunk.getData();
            int pos = 0;

            if (lastIncompleteChunk == null) {
                // Created once, on the first chunk, and never replaced afterwards. The header has
                // no 00 00 00 01, so when it is replayed it goes to the codec whole, as 4 bytes.
                lastIncompleteChunk = new DataChunk(header, header.length);
            }

            // Each pass queues one unit, from pos to the next start code or to the end of the
            // chunk. In a 100-byte chunk with start codes at 0 and 40, the search from 2 finds the
            // second one, so bytes 0–39 are queued first and then bytes 40–99.
            while (!stopRequested && remainingSize != 0 && pos < remainingSize) {
                // The search starts at pos + 2 so that it cannot match the start code that begins
                // the current unit.
                int nextPos = KMPMatch.indexOf(byteBuf, pfx, pos + 2, remainingSize);
                if (nextPos == -1) {
                    nextPos = remainingSize;
                } else {
                    nextPos -= 4;  // Position is at N+1 Frame, rewind 4 bytes: prefix
                }

                int inIndex = mCodec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    ((Buffer) buffer).clear();
                    buffer.put(byteBuf, pos, nextPos - pos);
                    mCodec.queueInputBuffer(inIndex, 0, nextPos - pos, 0, 0);
                } else {
                    AdLog.e(TAG, "Video codec: dequeueInputBuffer inIndex = " + inIndex);
                    // pos does not move, so the same unit is tried again on the next pass.
                    continue;
                }

                int outIndex = mCodec.dequeueOutputBuffer(info, 10000);
                if (outIndex >= 0) {
                    // Frames with no data are released without drawing; any other frame is drawn
                    // on the configured surface.
                    boolean render = (info.size != 0);
                    mCodec.releaseOutputBuffer(outIndex, render);
                }

                pos = nextPos;
            }
        }
    }
}
