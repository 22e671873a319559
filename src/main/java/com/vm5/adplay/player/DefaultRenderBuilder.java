package com.vm5.adplay.player;

import android.media.MediaFormat;
import android.os.Handler;

import com.vm5.adplay.player.datasource.WebSocketDataSource;
import com.vm5.adplay.player.renderer.MediaCodecAudioTrackRenderer;
import com.vm5.adplay.player.renderer.MediaCodecVideoTrackRenderer;
import com.vm5.adplay.player.renderer.TrackRenderer;
import com.vm5.adplay.player.renderer.Vm5iInputTrackRenderer;

/**
 * Builds the renderers of the three streams: video, audio and control (touch input).
 */
public class DefaultRenderBuilder {
    private final String videoUrl;
    private final String audioUrl;
    private final String controlUrl;
    private final MediaFormat videoFormat;
    private final MediaFormat audioFormat;

    WebSocketDataSource videoSource;
    WebSocketDataSource audioSource;
    WebSocketDataSource controlSource;

    public DefaultRenderBuilder(String videoUrl, String audioUrl, String controlUrl,
            MediaFormat videoFormat, MediaFormat audioFormat) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.controlUrl = controlUrl;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    /**
     * Build the renderers and their sources, which report to the handler
     * 
     * @param handler Handler of the player messages
     * @return Video, audio and input renderers
     */
    TrackRenderer[] build(Handler handler) {
        videoSource = new WebSocketDataSource(videoUrl, 1000, handler);
        audioSource = new WebSocketDataSource(audioUrl, 1006, handler);
        controlSource = new WebSocketDataSource(controlUrl, 1012, handler);
        return new TrackRenderer[] {
                new MediaCodecVideoTrackRenderer(videoSource, videoFormat, handler),
                new MediaCodecAudioTrackRenderer(audioSource, audioFormat, handler),
                new Vm5iInputTrackRenderer(controlSource, videoFormat.getInteger(MediaFormat.KEY_WIDTH),
                        videoFormat.getInteger(MediaFormat.KEY_HEIGHT), handler) };
    }
}
