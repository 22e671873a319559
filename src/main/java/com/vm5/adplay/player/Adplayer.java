/*
 * Plays a trial through three renderers made by DefaultRenderBuilder: video at index 0, audio at
 * 1, input at 2. The expected order is setSurface, prepare, start, then stop or release. start
 * launches a one-thread scheduler that runs report every second; report turns the sources'
 * counters into per-second rates, pings the control source and sends quality and stall events.
 * Renderer and source messages pass through a wrapper handler on the caller's looper, which stops
 * forwarding once stop has run.
 */
package com.vm5.adplay.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.vm5.adplay.player.datasource.WebSocketDataSource;
import com.vm5.adplay.player.renderer.InputTrackRenderer;
import com.vm5.adplay.player.renderer.TrackRenderer;
import com.vm5.utils.AdLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the streams of a trial: video and audio to their codecs, touches to the control stream.
 * While playing it reports to the handler: 1301 with a {@link ReportInfo} every second, 1302 with
 * arg1 1 when the network turns poor and 0 when it recovers, 1303 when the streams stall.
 */
public class Adplayer {
    private static final String TAG = "Adplayer";

    private static final int REPORT_INTERVAL_MS = 1000;
    /**
     * isQualified calls the network poor above 500 ms control latency or after more than 1000 ms
     * without video or audio data.
     */
    private static final int POOR_LATENCY_MS = 500;
    private static final int POOR_GAP_MS = 1000;
    /**
     * Measured from start while no data has arrived yet.
     */
    private static final int STALL_MS = 3000;
    private static final int RENDER_GAP_MS = 1000;

    public static class Factory {
        public static Adplayer newInstance(Context context, DefaultRenderBuilder builder, Handler handler) {
            return new Adplayer(builder, handler);
        }
    }

    private final Handler handler;
    private final TrackRenderer[] renderers;
    private final WebSocketDataSource videoSource;
    private final WebSocketDataSource audioSource;
    private final WebSocketDataSource controlSource;

    private ScheduledExecutorService monitor;
    /**
     * Incremented by onFrameUpdated on the rendering side and reset by report on the monitor
     * thread, hence atomic.
     */
    private final AtomicInteger frames = new AtomicInteger();
    private volatile long lastFrame = 0;
    private long startTime;
    private long lastReport;
    private long lastVideoBytes;
    private long lastAudioBytes;
    private long lastMessages;
    private boolean poor = false;
    private boolean stalled = false;
    private volatile boolean stopped = false;

    private Adplayer(DefaultRenderBuilder builder, final Handler target) {
        // Once stopped, nothing more is reported: the decode threads may still end with an error
        handler = new Handler(target.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!stopped) {
                    // A copy is forwarded because the Looper recycles msg once handleMessage
                    // returns.
                    target.sendMessage(Message.obtain(msg));
                }
            }
        };
        // build assigns the builder's source fields, so they are read only after it.
        renderers = builder.build(handler);
        videoSource = builder.videoSource;
        audioSource = builder.audioSource;
        controlSource = builder.controlSource;
    }

    /**
     * Set the surface the video renders to, before {@link #prepare()}
     */
    public void setSurface(Surface surface) {
        renderers[0].setSurface(surface);
    }

    public void prepare() {
        for (TrackRenderer renderer : renderers) {
            renderer.prepare();
        }
    }

    public synchronized void start() {
        for (TrackRenderer renderer : renderers) {
            renderer.start();
        }
        startTime = System.currentTimeMillis();
        lastReport = startTime;
        // The first report comes one interval after start; stop shuts this executor down.
        monitor = Executors.newSingleThreadScheduledExecutor();
        monitor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                report();
            }
        }, REPORT_INTERVAL_MS, REPORT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        // Set first so messages still queued in the wrapper are dropped; nothing resets it.
        stopped = true;
        if (monitor != null) {
            monitor.shutdownNow();
            monitor = null;
        }
        for (TrackRenderer renderer : renderers) {
            renderer.stop();
        }
    }

    public void release() {
        // The monitor and renderers are stopped before the renderers are released.
        stop();
        for (TrackRenderer renderer : renderers) {
            renderer.release();
        }
    }

    public void setAudioPlaying(boolean playing) {
        for (TrackRenderer renderer : renderers) {
            renderer.setAudioPlaying(playing);
        }
    }

    /**
     * @return Whether every stream is connected
     */
    public boolean isReady() {
        for (TrackRenderer renderer : renderers) {
            if (!renderer.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Whether the network is good enough to play: low latency and data coming
     */
    public boolean isQualified() {
        // Uses whichever of video or audio arrived last; before any data lastReceived is 0, so the
        // gap is huge and the result is false.
        long gap = System.currentTimeMillis()
                - Math.max(videoSource.getLastReceived(), audioSource.getLastReceived());
        return controlSource.getLatency() <= POOR_LATENCY_MS && gap <= POOR_GAP_MS;
    }

    /**
     * @return Whether frames have been rendered lately
     */
    public boolean isRendering() {
        // lastFrame starts at 0, so this is false until the first frame.
        return System.currentTimeMillis() - lastFrame <= RENDER_GAP_MS;
    }

    /**
     * A frame has been rendered on the surface
     */
    public void onFrameUpdated() {
        lastFrame = System.currentTimeMillis();
        frames.incrementAndGet();
    }

    public InputTrackRenderer getInputTrackRenderer() {
        // The cast relies on build placing the input renderer third.
        return (InputTrackRenderer) renderers[2];
    }

    private synchronized void report() {
        long now = System.currentTimeMillis();
        // Clamped to 1 ms so the rates never divide by zero. E.g. 250,000 new video bytes and 30
        // frames over 1000 ms give vbs 250000 and fps 30.
        long elapsed = Math.max(now - lastReport, 1);
        long videoBytes = videoSource.getReceivedBytes();
        long audioBytes = audioSource.getReceivedBytes();
        long messages = videoSource.getReceivedMessages() + audioSource.getReceivedMessages();
        ReportInfo info = new ReportInfo(controlSource.getLatency(),
                (int) ((messages - lastMessages) * 1000 / elapsed),
                (int) (frames.getAndSet(0) * 1000L / elapsed),
                (int) ((videoBytes - lastVideoBytes) * 1000 / elapsed),
                (int) ((audioBytes - lastAudioBytes) * 1000 / elapsed));
        lastReport = now;
        lastVideoBytes = videoBytes;
        lastAudioBytes = audioBytes;
        lastMessages = messages;
        handler.obtainMessage(1301, info).sendToTarget();
        // Pinged after latency is read, so the next report sees this round trip, or its waiting
        // time if the pong is late.
        controlSource.ping();

        boolean poorNow = !isQualified();
        // Sent only on changes: the first poor report sends arg1 1, since poor starts false.
        if (poorNow != poor) {
            poor = poorNow;
            AdLog.d(TAG, "poor network: " + poor);
            handler.obtainMessage(1302, poor ? 1 : 0, 0).sendToTarget();
        }

        // With no data, lastReceived is 0 and startTime is used: 3.5 s after start without data
        // gives 1303. stalled is never cleared, so 1303 is sent at most once.
        long lastData = Math.max(startTime,
                Math.max(videoSource.getLastReceived(), audioSource.getLastReceived()));
        if (!stalled && now - lastData > STALL_MS) {
            stalled = true;
            AdLog.d(TAG, "streams stalled");
            handler.sendEmptyMessage(1303);
        }
    }
}
