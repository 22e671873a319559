/*
 * Drives an Adplayer through Robolectric, built from a DefaultRenderBuilder over the
 * StreamServer's video, audio and control paths. setUp registers pass-through ShadowMediaCodec
 * decoders that record each input buffer into videoIn or audioIn. It also makes a handler on its
 * own HandlerThread that copies every message the player posts into messages, and the tests poll
 * those lists with until. The player is prepared and started in setUp and stopped and released in
 * tearDown, so each test begins with it running. The last test instead prepares a
 * MediaCodecAudioTrackRenderer on its own and reads its private track.
 */
package com.vm5.adplay.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Await.until;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.vm5.adplay.player.renderer.MediaCodecAudioTrackRenderer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AdplayerTest {
    /**
     * Sent whole on the video path; the test expects the video decoder to receive it as two
     * six-byte inputs, indices 0 to 5 and 6 to 11.
     */
    private static final byte[] NALS = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x4E};
    /**
     * Sent on the audio path and expected to reach the audio decoder unchanged, as one input.
     */
    private static final byte[] ADTS = {-1, -15, 0x68, 0x40, 1, 0x7F, -4, 1, 2, 3, 4};

    /**
     * Copy-on-write lists, because other threads append to them while the test thread streams over
     * them.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<byte[]> videoIn = new CopyOnWriteArrayList<>();
    private final List<byte[]> audioIn = new CopyOnWriteArrayList<>();
    private StreamServer streams;
    private Adplayer player;

    @Before
    public void setUp() throws Exception {
        streams = StreamServer.start();
        // Registered before the player is built and prepared, so the decoders it creates for these
        // MIME types record their input.
        ShadowMediaCodec.addDecoder("video/avc", passThrough(videoIn));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough(audioIn));
        HandlerThread thread = new HandlerThread("activity");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, since the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // the formats AdplayActivity makes
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 11025, 1);
        audio.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x15, 0x08}));
        audio.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        DefaultRenderBuilder builder = new DefaultRenderBuilder(StreamServer.url("/video"),
                StreamServer.url("/audio"), StreamServer.url("/control"),
                MediaFormat.createVideoFormat("video/avc", 360, 640), audio);
        player = Adplayer.Factory.newInstance(RuntimeEnvironment.getApplication(), builder, handler);
        // A Surface over a SurfaceTexture gives the video decoder an output before prepare.
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.prepare();
        player.start();
    }

    @After
    public void tearDown() {
        player.stop();
        player.release();
    }

    @Test
    public void playsStreamsAndSendsTouches() throws Exception {
        streams.send("/video", NALS);
        streams.send("/audio", ADTS);
        until(() -> player.isReady());
        until(() -> contains(videoIn, Arrays.copyOf(NALS, 6))
                && contains(videoIn, Arrays.copyOfRange(NALS, 6, 12)) && contains(audioIn, ADTS));
        // Each of these codes must arrive at least once; the -1 accepts any arg1.
        for (int what : new int[] {1000, 1001, 1002, 1006, 1007, 1008, 1012}) {
            message(what, -1);
        }

        // a touch on a view twice the VM's size, as AdplayActivity hands the renderer the view's touches
        View view = new View(RuntimeEnvironment.getApplication());
        // Laying the view out at 720 by 1280 gives it the size the renderer scales from. The touch
        // at (100, 200) must then go out as the exact eleven bytes asserted below.
        view.layout(0, 0, 720, 1280);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
        assertTrue(((View.OnTouchListener) player.getInputTrackRenderer()).onTouch(view, down));
        // The control write can land after onTouch returns, so the test waits for it.
        until(() -> streams.received("/control").size() == 1);
        assertArrayEquals(new byte[] {9, 6, 0, 0, 0, 0, 0, 0, 50, 0, 100}, streams.received("/control").get(0));
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 100, 200, 0);
        assertTrue(((View.OnTouchListener) player.getInputTrackRenderer()).onTouch(view, cancel));
        until(() -> streams.received("/control").size() == 2);
        // Byte 5 of the second write carries the MotionEvent action code.
        assertEquals(MotionEvent.ACTION_CANCEL, streams.received("/control").get(1)[5]);

        // no more video: the decoder is not fed faster than the renderer's 30 ms pause
        int fed = videoIn.size();
        Thread.sleep(600);
        assertTrue(videoIn.size() - fed + " inputs", videoIn.size() - fed < 60);

        // Both waits search every message received so far, so any earlier 1301 report with a
        // positive value satisfies them.
        until(() -> messages.stream().anyMatch(m -> m.what == 1301 && ((ReportInfo) m.obj).getVbs() > 0));
        until(() -> messages.stream().anyMatch(m -> m.what == 1301 && ((ReportInfo) m.obj).getAbs() > 0));
    }

    @Test
    public void stallGivesPoorNetworkThen1303() throws Exception {
        streams.send("/video", NALS);
        // message searches from the first message received, so the arg1 filter is what tells the 1
        // report from the later 0 report.
        message(1302, 1);
        // After the 1 report the player must report itself unqualified.
        assertFalse(player.isQualified());
        streams.send("/video", NALS);
        message(1302, 0);
        message(1303, -1);
    }

    @Test
    public void lostStreamGivesItsError() throws Exception {
        // The test waits for 1006 before closing the audio stream, so the loss happens after that
        // point.
        message(1006, -1);
        streams.close("/audio");
        // The 1009 message's obj is a JSONObject whose url names the stream that was lost.
        JSONObject error = (JSONObject) message(1009, -1).obj;
        assertEquals(StreamServer.url("/audio"), error.getString("url"));
        assertFalse(player.isReady());
    }

    @Test
    public void isRenderingFallsBackWhenFramesStop() throws Exception {
        // One frame update makes isRendering true, and the 1100 ms sleep bounds how long that
        // lasts without further frames.
        player.onFrameUpdated();
        assertTrue(player.isRendering());
        Thread.sleep(1100);
        assertFalse(player.isRendering());
    }

    @Test
    public void audioTrackTakesTheFormatsChannels() throws Exception {
        // Built outside any player, with null first and last arguments and a two-channel format.
        MediaCodecAudioTrackRenderer audio = new MediaCodecAudioTrackRenderer(null,
                MediaFormat.createAudioFormat("audio/mp4a-latm", 11025, 2), null);
        audio.prepare();
        // The track is a private field, read by reflection after prepare has created it.
        Field track = MediaCodecAudioTrackRenderer.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        assertEquals(2, ((AudioTrack) track.get(audio)).getChannelCount());
        audio.release();
    }

    /**
     * Each decoder gets 1024-byte input and output buffers. The codec function copies the
     * remaining input into a new array, records it, and writes the same bytes to the output.
     */
    private static ShadowMediaCodec.CodecConfig passThrough(List<byte[]> inputs) {
        return new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            inputs.add(data);
            out.put(data);
        });
    }

    /**
     * Compares by content, since byte arrays use identity for equals.
     */
    private static boolean contains(List<byte[]> list, byte[] data) {
        return list.stream().anyMatch(b -> Arrays.equals(b, data));
    }

    /**
     * A negative arg1 matches any arg1. The result is the earliest matching message ever received,
     * not the newest.
     */
    private Message message(int what, int arg1) throws Exception {
        until(() -> messages.stream().anyMatch(m -> m.what == what && (arg1 < 0 || m.arg1 == arg1)));
        return messages.stream().filter(m -> m.what == what && (arg1 < 0 || m.arg1 == arg1)).findFirst().get();
    }
}
