/*
 * Decodes an ADTS AAC stream from a data source and plays the PCM through an AudioTrack. prepare
 * builds the codec, creates and starts the AudioTrack, then configures the codec without a
 * surface. start launches a worker thread that reads one chunk at a time, checks its frame length,
 * feeds that frame to the codec and writes any decoded PCM to the track. stop only raises
 * stopRequested, and release waits for the worker before freeing the codec, the source and the
 * track. Audio reaches the speaker only while setAudioPlaying(true) is in effect and the track is
 * playing.
 */
package com.vm5.adplay.player.renderer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.vm5.adplay.player.DataChunk;
import com.vm5.adplay.player.datasource.DataSource;
import com.vm5.utils.AdLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    private static final String TAG = "MediaCodecAudioTrackRenderer";
    /**
     * Written by the caller's thread and read by the decode thread, hence volatile.
     */
    private volatile boolean stopRequested = false;

    private AudioTrack audioTrack;
    private Thread decodeThread;
    private int sampleRate;
    private int channelConfig;
    private boolean audioPlaying = false;

    public MediaCodecAudioTrackRenderer(DataSource source, MediaFormat f, Handler handler) {
        super(source, f, handler);

        // Taken from the format at construction, so a format without a sample-rate or
        // channel-count key fails here, before prepare.
        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Any channel count other than 2 is treated as mono.
        channelConfig = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2
                ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        setState(STATE_UNPREPARED);
    }

    @Override
    public void prepare() {
        AdLog.d(TAG, "prepare: " + getState());
        super.prepare();
        // Codec creation failed in the base class; the state stays STATE_UNPREPARED, so a later
        // start is refused.
        if (mCodec == null) {
            notifyPlayerEvent(1203);
            return;
        }

        // 16-bit PCM in streaming mode, buffered to the platform minimum for this rate and channel
        // layout.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        // The track starts playing before any data arrives; the decode loop writes to it only
        // while it reports PLAYSTATE_PLAYING.
        startAudioTrack();

        mCodec.configure(mMediaFormat, null, null, 0);
        setState(STATE_PREPARED);
    }

    @Override
    public void start() {
        // start is accepted only from STATE_PREPARED, so a second call after STATE_STARTED is
        // ignored.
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

        // The flag is set only when a worker is running; the loop notices it at its next check,
        // after at most one sleep or two 10 ms codec waits.
        if (decodeThread != null && decodeThread.isAlive()) {
            AdLog.d(TAG, "stopStreaming: " + decodeThread.isAlive() + ", " + decodeThread.getState());
            stopRequested = true;
        }
    }

    @Override
    public void release() {
        stop();
        // The worker must finish before the codec and source are released below, because it still
        // calls into both.
        try {
            if (decodeThread != null) {
                decodeThread.join();
            }
        } catch (InterruptedException ignore) {
        }
        super.release();
        releaseAudioTrack();
        setState(STATE_RELEASED);
    }

    @Override
    public void setAudioPlaying(boolean playing) {
        this.audioPlaying = playing;
    }

    private void startDecodeThread() {
        decodeThread = new Thread(new AudioDecodeTask());
        if (decodeThread.getState() == Thread.State.NEW) {
            decodeThread.start();
        }
    }

    /**
     * Whether the loop ends normally or with an exception, 1204 is always posted at the end; an
     * exception first posts 1203.
     */
    private class AudioDecodeTask implements Runnable {
        @Override
        public void run() {
            try {
                decodeAudio();
            } catch (Exception e) {
                AdLog.d(TAG, "Exception found in decodeThread: " + e.getMessage());
                notifyPlayerEvent(1203);
            } finally {
                notifyPlayerEvent(1204);
            }
        }
    }

    private void decodeAudio() {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Milliseconds to wait when no chunk is ready, about half a microsecond count per sample:
        // at 44100 Hz, 1000000 / 44100 = 22, then / 2 = 11 ms.
        long sleepTime = 1000000 / sampleRate / 2;

        while (!stopRequested) {
            DataChunk newChunk = mSource.readData();

            if (newChunk == null) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignore) {
                }
                continue;
            }

            int remainingSize = newChunk.getSize();
            if (remainingSize == 0) {
                continue;
            }

            byte[] byteBuf = newChunk.getData();
            // The frame length sits in bytes 3 to 5 of the 7-byte ADTS header, so shorter chunks
            // cannot be parsed.
            if (remainingSize < 7) {
                AdLog.e(TAG, "mAudioData Pass => remaining = " + remainingSize);
                continue;
            }

            // Parse the size of this ADTS frame, and verify the remainingSize
            byte[] hbytes = new byte[4];
            hbytes[0] = 0;
            hbytes[1] = 0;
            // Rebuilds the 13-bit frame length as a big-endian int: the low 2 bits of byte 3, all
            // of byte 4, and the top 3 bits of byte 5. With bytes 3..5 = 0x00, 0x2E, 0x60,
            // hbytes[2] = 1 and hbytes[3] = 115, so frameLen = 256 + 115 = 371. The largest
            // possible result is 8191.
            hbytes[2] = (byte) (((byteBuf[3] & 3) << 3) | ((byteBuf[4] & 0xE0) >> 5));
            hbytes[3] = (byte) (((byteBuf[4] & 0x1F) << 3) | ((byteBuf[5] & 0xE0) >> 5));
            ByteBuffer wrapped = ByteBuffer.wrap(hbytes);
            int frameLen = wrapped.getInt();

            // A chunk shorter than its declared frame is skipped whole.
            if (remainingSize < frameLen) {
                AdLog.d(TAG, "mAudioData Pass 2 => remaining = " + remainingSize + ", frameLen = " + frameLen);
                continue;
            }

            // Waits up to 10000 µs for a free input slot. Only the first frameLen bytes of the
            // chunk are queued, with a presentation time of 0.
            int inIndex = mCodec.dequeueInputBuffer(10000);
            if (inIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inIndex];
                ((Buffer) buffer).clear();
                buffer.put(byteBuf, 0, frameLen);
                mCodec.queueInputBuffer(inIndex, 0, frameLen, 0, 0);
            } else {
                AdLog.i(TAG, "mAudioCodec dequeueInputBuffer inIndex = " + inIndex);
                continue;
            }

            // One output poll is made per queued frame. Negative codes other than buffers-changed,
            // such as a timeout or a format change, are ignored until the next pass.
            int outIndex = mCodec.dequeueOutputBuffer(info, 10000);
            if (outIndex >= 0) {
                ByteBuffer buffer = outputBuffers[outIndex];
                // Copies the decoded PCM out of the codec buffer so the buffer can be returned
                // right away.
                byte[] outData = new byte[info.size];
                buffer.get(outData);
                ((Buffer) buffer).clear();
                if (outData.length > 0) {
                    // When playback is gated off or the track is paused, the PCM is dropped, but
                    // the buffer is still released below so the codec keeps decoding.
                    if (this.audioPlaying && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.write(outData, 0, outData.length);
                    }
                }
                mCodec.releaseOutputBuffer(outIndex, false);
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached array must be refetched or later indices would point into stale
                // buffers.
                outputBuffers = mCodec.getOutputBuffers();
                AdLog.i(TAG, "output buffers have changed.");
            }
        }
    }

    public void startAudioTrack() {
        // Does nothing if the track failed to initialise, for example with unsupported parameters.
        if ((null != audioTrack) && (AudioTrack.STATE_INITIALIZED == audioTrack.getState())) {
            audioTrack.play();
        }
    }

    /**
     * Pausing is enough to mute output, since the decode loop skips writes whenever the track is
     * not playing.
     */
    public void stopAudioTrack() {
        if ((null != audioTrack) && (AudioTrack.STATE_INITIALIZED == audioTrack.getState())) {
            if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
                audioTrack.pause();
            }
        }
    }

    /**
     * Frees the track and clears the reference, so a second call does nothing.
     */
    public void releaseAudioTrack() {
        if (null != audioTrack) {
            audioTrack.pause();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
