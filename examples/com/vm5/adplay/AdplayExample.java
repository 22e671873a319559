/*
 * Runs one full ad trial under Robolectric. GameActivity inits the SDK and asks for an ad, and the
 * test method plays the device: a local server answers the SDK's HTTP calls and a stream server
 * feeds its sockets. The test finds progress by polling, first for an "init_ready" event posted to
 * /v2/events, then for the activity the SDK starts, then for a view described "finish_view". Each
 * poll pairs a real sleep, which lets network threads run, with draining the main looper, where
 * activities and listener callbacks run.
 */
package com.vm5.adplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.StreamServer;

/**
 * VM5 AdPlay SDK example, run by mvn -B test -Pstart -Dstart=AdplayExample: an app inits, prepares and shows
 * an ad from the stand-in servers; this class does the device's part and prints listener calls and screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdplayExample {

    /**
     * Sets itself as listener right after init and calls show from onAdplayReady, so one prepare
     * call leads straight into the trial.
     */
    public static class GameActivity extends Activity implements AdplayListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AdplayManager.getInstance().init(this, "demo_user", "demo_key");
            AdplayManager.getInstance().setListener(this);
        }

        void onTrialButton() {
            AdplayManager.getInstance().prepare("demo_ad");
        }

        public void onAdplayReady(String adId) {
            say("onAdplayReady " + adId);
            // runOnUiThread runs show at once when already on the main thread, else posts it to
            // the main looper, where the test's idle calls run it.
            runOnUiThread(() -> AdplayManager.getInstance().show());
        }

        public void onAdplayShown(String adId) { say("onAdplayShown " + adId); }
        public void onAdplayFinished(String adId) { say("onAdplayFinished " + adId); }
        public void onAdplayClosed(String adId, AdplayCloseCode code) { say("onAdplayClosed " + code.name()); }
        public void onAdplayError(String adId, AdplayErrorCode code) { say("onAdplayError " + code.name()); }
    }

    /**
     * The key set that views printed last; a set's text is at least "[]", so the empty start makes
     * the first call always print.
     */
    private String screen = "";

    @Test
    public void showTrial() throws Exception {
        StandInServer server = StandInServer.start();
        StreamServer streams = StreamServer.start();
        serve(server);
        // The shadow connectivity manager reports a connected Wi-Fi network for the rest of the
        // run.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        // the user taps the app's trial button once the SDK has its resource pack
        for (int i = 0; i < 100 && !server.requests("/v2/events").stream().anyMatch(
                r -> new String(r.body).contains("init_ready")); i++) {
            // At most 100 rounds of at least 50 ms, so the tap comes after about five seconds even
            // without the event.
            idle(50);
        }
        game.onTrialButton();
        Intent intent = null;
        // The assignment in the condition keeps the first intent the SDK starts; after 100 empty
        // rounds it stays null.
        for (int i = 0; i < 100 && (intent = shadowOf(game).getNextStartedActivity()) == null; i++) {
            idle(50);
        }

        // the device: the trial goes full screen, its surface comes, frames arrive, the user taps play
        ActivityController<AdplayActivity> trial = Robolectric.buildActivity(AdplayActivity.class, intent).setup();
        View root = trial.get().getWindow().getDecorView();
        root.dispatchSystemUiVisibilityChanged(0);
        // Moves the main looper's clock 400 ms ahead, running messages delayed up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextureView gameView = (TextureView) views(root).get("game_view");
        // The view's listener is called directly with a new 320 by 470 texture, as a device would
        // report once the view is attached.
        gameView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        // At most 40 rounds, each sending one fixed message per stream, reporting a frame and
        // waiting; it stops early once a visible view is described "finish_view".
        for (int i = 0; i < 40 && !views(root).containsKey("finish_view"); i++) {
            streams.send("/video", new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x4E});
            streams.send("/audio", new byte[] {-1, -15, 0x68, 0x40, 1, 0x7F, -4, 1, 2, 3, 4});
            gameView.getSurfaceTextureListener().onSurfaceTextureUpdated(gameView.getSurfaceTexture());
            // Round 5 is the sixth pass, so six messages per stream have gone out when play is
            // tapped.
            if (i == 5) {
                say("tap play_btn");
                views(root).get("play_btn").performClick();
            }
            idle(100);
        }
        // the finish screen moves to the store on its own; the store app then covers the trial
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        say("store opened: " + shadowOf(trial.get()).getNextStartedActivity().getData());
        trial.pause().stop().destroy();
    }

    private static void say(String text) {
        System.out.println(text);
    }

    /**
     * The sleep gives background threads real time, and idle then runs what they posted; without
     * it the polls would use up their rounds before any reply.
     */
    private void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible views by content description; prints them when they change. */
    private Map<String, View> views(View root) {
        // LinkedHashMap keeps the depth-first order of collect, so the printed list runs from the
        // root down.
        Map<String, View> views = new LinkedHashMap<>();
        collect(root, views);
        if (!views.keySet().toString().equals(screen)) {
            screen = views.keySet().toString();
            say("screen: " + screen);
        }
        return views;
    }

    private static void collect(View view, Map<String, View> views) {
        if (view.getVisibility() == View.VISIBLE && view.getContentDescription() != null) {
            // putIfAbsent keeps the first view found when a description repeats.
            views.putIfAbsent(view.getContentDescription().toString(), view);
        }
        // Children are visited even under a hidden parent, so a visible child of a hidden group is
        // still listed.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private static void serve(StandInServer server) throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's end records, so toByteArray must come
        // after the block; filelist.txt is left empty.
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            zip.putNextEntry(new ZipEntry("adplay_wording.json"));
            zip.write("{'en':{'play':'Play now'}}".getBytes());
            zip.putNextEntry(new ZipEntry("filelist.txt"));
        }
        server.serve("/v2/material", 200, "{'material_version':1,'pack_url':'https://adplay.example/pack.zip'}");
        server.serve("/pack.zip", 200, pack.toByteArray());
        // The reply names the stream server's URLs for video, audio and control, so the player
        // reads the sockets the loop in showTrial writes to.
        server.serve("/v2/ad", 200, "{'lang':'en','apk_id':'apk','campaign_id':'cmp','title':'Rocket Race',"
                + "'time_limit':2,'expire':600,'orientation':'portrait','size':{'width':360,'height':640},"
                + "'background':'https://adplay.example/bg','icon':'https://adplay.example/icon',"
                + "'tutorial':'https://adplay.example/tutorial',"
                + "'store_url':'https://play.google.com/store/apps/details?id=com.example.race','streams':{"
                + "'video_ws':'" + StreamServer.url("/video") + "','audio_ws':'" + StreamServer.url("/audio")
                + "','ctrl_ws':'" + StreamServer.url("/control") + "'}}");
        // The path is relative to the working directory, so the run must start from the project
        // root.
        server.serve("/bg", 200, Files.readAllBytes(Paths.get("examples/com/vm5/adplay/ad_bg.png")));
        server.serve("/icon", 200, Files.readAllBytes(Paths.get("examples/com/vm5/adplay/ad_icon.png")));
        server.serve("/tutorial", 200, "image");
        server.serve("/v2/events", 200, "{}");
    }
}
