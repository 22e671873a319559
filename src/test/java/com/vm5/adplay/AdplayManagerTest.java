/*
 * Robolectric tests that drive the manager's public init, prepare and show against a local HTTP
 * server, which answers the material, pack, ad, image and event requests, and a stream server for
 * video, audio and control. Each test resets the manager singleton, starts on Wi-Fi, installs
 * pass-through decoders and records every listener callback as a "Name arg" string. Assertions
 * check return codes, those callback strings, request counts, the value field of each posted
 * event, and screens found by content description. The helpers must run in order: ready
 * initialises and waits for init_ready, prepare waits for Ready, show builds the activity from the
 * started intent, and play feeds the streams and presses play.
 */
package com.vm5.adplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.until;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vm5.adplay.core.AdplayCentralController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AdplayManagerTest {
    /**
     * Wording in two languages; its MD5 goes into the pack's file list, and the ja text is what
     * the play button shows in preferredLanguageShowsItsWording.
     */
    static final String WORDING = "{\"en\":{\"play\":\"Play\"},\"ja\":{\"play\":\"Asobu\"}}";
    /**
     * Ad answer in lenient JSON with unquoted keys and single quotes; the three stream URLs point
     * at the stream server, and serveAd turns it into strict JSON before serving.
     */
    static final String AD = "{lang:'en',apk_id:'a',campaign_id:'c',title:'Rocket',time_limit:1,expire:600,"
            + "background:'https://adplay.example/bg.jpg',icon:'https://adplay.example/icon.png',"
            + "store_url:'https://play.google.com/store/apps/details?id=com.game',streams:{video_ws:'"
            + StreamServer.url("/video") + "',audio_ws:'" + StreamServer.url("/audio") + "',ctrl_ws:'"
            + StreamServer.url("/control") + "'}}";
    /**
     * Fixed byte payloads that play() sends on the video and audio streams; the pass-through
     * decoders copy them unchanged.
     */
    static final byte[] NALS = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x4E};
    static final byte[] ADTS = {-1, -15, 0x68, 0x40, 1, 0x7F, -4, 1, 2, 3, 4};

    /**
     * A copy-on-write list lets callbacks append while a test iterates it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    StreamServer streams;
    AdplayManager manager;
    /**
     * Read by the feeder thread started in play(); clearing it ends that thread's loop.
     */
    volatile boolean feeding;

    @Before
    public void setUp() throws Exception {
        // Clears the manager's singleton so each test starts from an uninitialised manager.
        Field instance = AdplayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both servers start fresh for each test.
        server = StandInServer.start();
        streams = StreamServer.start();
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Material version 1 with the pack location; initLoadsCommonPack relies on this version
        // staying the same across inits.
        server.serve("/v2/material", 200, "{material_version:1,pack_url:'https://adplay.example/pack.zip'}");
        // Default pack whose file list carries the true wording checksum.
        servePack(md5(WORDING));
        // An empty extra keeps the ad as written.
        serveAd("");
        server.serve("/bg.jpg", 200, "jpg");
        server.serve("/icon.png", 200, "png");
        server.serve("/v2/events", 200, "{}");
        // Decoders with 1024-byte buffers that copy each input buffer to the output, so the
        // streamed bytes need no real codec.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough);
        manager = AdplayManager.getInstance();
        // A dynamic proxy implements every listener method the same way.
        manager.setListener((AdplayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdplayListener.class}, (p, m, a) -> {
                    // The last argument is recorded, an enum by its name and anything else as is;
                    // dropping the first eight characters of the method name leaves the short word
                    // compared below, such as Ready or Closed.
                    Object last = a[a.length - 1];
                    calls.add(m.getName().substring(8) + " " + (last instanceof Enum ? ((Enum<?>) last).name() : last));
                    return null;
                }));
    }

    @After
    public void tearDown() {
        // Stops the feeder thread if a test started one.
        feeding = false;
    }

    @Test
    public void initLoadsCommonPack() throws Exception {
        // This user id leads to both engineering and mock mode, as checked below.
        manager.init(app, "u1_vm5dev_vm5mock", "key");
        // init_ready only reaches the events endpoint once the pack is in place.
        until(() -> events().contains("init_ready"));
        File res = new File(app.getFilesDir(), "adplay_res");
        assertTrue(new File(res, "common/exit_buttonup.png").exists());
        // Only the extracted files remain; the downloaded archive is not left in the folder.
        assertFalse(new File(res, "android.zip").exists());
        assertTrue(ctl().isEngineeringMode() && ctl().isMockMode());
        manager.init(app, "u1", "key"); // the same material version: the pack is kept
        until(() -> events().stream().filter("init_ready"::equals).count() == 2);
        assertEquals(1, server.requests("/pack.zip").size());
        new File(res, "common/exit_buttonup.png").delete(); // the same version, a file lost: the pack comes again
        manager.init(app, "u1", "key");
        until(() -> events().stream().filter("init_ready"::equals).count() == 3);
        assertEquals(2, server.requests("/pack.zip").size());
    }

    @Test
    public void prepareRequestsAdAndImages() throws Exception {
        ready("u1_vm5mock");
        // The ad request carries the user id without its suffix, the ad id, mock=1 and a signature
        // of 64 hex digits.
        String uri = server.requests("/v2/ad").get(0).uri;
        assertTrue(uri, uri.contains("user_id=u1&") && uri.contains("ad_id=ad1") && uri.contains("mock=1")
                && uri.matches(".*signature=[0-9a-f]{64}.*"));
        // Each image is fetched once.
        assertEquals(1, server.requests("/bg.jpg").size());
        assertEquals(1, server.requests("/icon.png").size());
        assertTrue(manager.isReady());
        // Ready is the only callback during prepare.
        assertEquals(List.of("Ready ad1"), calls);
    }

    @Test
    public void showPlaysTrialToFinishScreen() throws Exception {
        ready("u1_vm5dev");
        ActivityController<AdplayActivity> activity = show();
        View root = activity.get().getWindow().getDecorView();
        assertEquals(List.of("Ready ad1", "Shown ad1"), calls);
        assertEquals(View.VISIBLE, find(root, "play_btn").getVisibility());
        // The stats label is the second child of the container holding the sid view; the test
        // waits for it to start with Latency:.
        TextView stats = (TextView) ((ViewGroup) find(root, "sid").getParent()).getChildAt(1);
        until(() -> stats.getText().toString().startsWith("Latency:"));
        play(root);
        until(() -> find(root, "intro_view") == null);
        // A touch at (10, 10) on the game view has to reach the control stream.
        find(root, "game_view").dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0));
        until(() -> !streams.received("/control").isEmpty());
        until(() -> find(root, "finish_view") != null);
        assertTrue(calls.contains("Finished ad1"));
        until(() -> events().containsAll(List.of("playing", "play_end", "playing_first_click")));
    }

    @Test
    public void leavingGivesCloseCodes() throws Exception {
        // Five ways out of the ad, each after a fresh prepare and show, and each with its own
        // close code.
        ready("u1");
        ActivityController<AdplayActivity> activity = show();
        find(activity.get().getWindow().getDecorView(), "store_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
        activity.pause().stop();
        assertTrue(calls.contains("Closed CLOSE_TOSTORE"));
        assertEquals("market://details?id=com.game", shadowOf(app).getNextStartedActivity().getDataString());

        prepare();
        activity = show();
        find(activity.get().getWindow().getDecorView(), "close_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
        activity.pause().stop();
        assertTrue(calls.contains("Closed CLOSE_BUTTON"));

        prepare();
        activity = show();
        activity.get().onBackPressed();
        activity.pause().stop();
        assertTrue(calls.contains("Closed CLOSE_SYSTEM_BACKKEY"));

        prepare();
        assertEquals(0, manager.show());
        activity = Robolectric.buildActivity(AdplayActivity.class, shadowOf(app).getNextStartedActivity()).create();
        activity.get().onBackPressed(); // no UI flow yet: the back key is not enabled
        // Going through start, resume, pause and stop without any UI flow gives the leave code.
        activity.start().resume().pause().stop();
        assertTrue(calls.contains("Closed CLOSE_SYSTEM_LEAVE"));

        prepare();
        // With activity checking on, the store intent finds no handler, and the activity must
        // still finish.
        shadowOf(app).checkActivities(true); // no app opens the store link
        activity = show();
        find(activity.get().getWindow().getDecorView(), "store_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
        shadowOf(app).checkActivities(false);
        // Events for store, exit, back key and leaving all reach the events endpoint.
        until(() -> events().containsAll(List.of("top_store", "top_exit", "system_back", "system_out")));
    }

    @Test
    public void preferredLanguageShowsItsWording() throws Exception {
        // The preferred language is set before init and prepare.
        manager.setLanguage("ja_JP");
        ready("u1");
        View root = show().get().getWindow().getDecorView();
        assertEquals("Asobu", ((TextView) find(root, "play_btn")).getText().toString());
    }

    @Test
    public void languageFallsBackToSystemThenServer() throws Exception {
        java.util.Locale.setDefault(java.util.Locale.JAPAN);
        serveAd(",lang:'de'");
        // fr has no wording, so the system locale is tried next.
        manager.setLanguage("fr");
        ready("u1");
        // ja comes from the system locale because fr is missing from the wording.
        assertEquals("ja", ctl().getLanguage());
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        prepare();
        // Neither fr nor the French system locale has wording, so the server's lang is taken,
        // though the wording has no de either.
        assertEquals("de", ctl().getLanguage());
        // Puts the default locale back for later tests.
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    @Test
    public void badInitInputAndNotInitialised() throws Exception {
        // Before any init, prepare answers -1 and reports a bad request.
        assertEquals(-1, manager.prepare("ad1"));
        manager.init(null, "u1", "key");
        manager.init(app, "u 1", "key");
        // After inits refused for a null context and for a user id with a space, prepare and show
        // give -3 with ERR_NO_INIT.
        assertEquals(-3, manager.prepare("ad1"));
        assertEquals(-3, manager.show());
        assertEquals(List.of("Error ERR_BAD_REQUEST", "Error ERR_BAD_REQUEST", "Error ERR_BAD_REQUEST",
                "Error ERR_NO_INIT", "Error ERR_NO_INIT"), calls);
    }

    @Test
    public void underPreparingOrShowingOrNotReady() throws Exception {
        manager.init(app, "u1", "key");
        until(() -> events().contains("init_ready"));
        // A null ad id gives -2; a second prepare while one runs gives -4, and show before ready
        // gives -5.
        assertEquals(-2, manager.prepare(null));
        assertEquals(0, manager.prepare("ad1"));
        assertEquals(-4, manager.prepare("ad2"));
        assertEquals(-5, manager.show());
        until(() -> calls.contains("Ready ad1"));
        assertEquals(0, manager.show());
        // While showing, prepare gives -5 and show gives -4, both as ERR_UNDER_SHOWING, so one
        // number means different errors for the two calls.
        assertEquals(-5, manager.prepare("ad3"));
        assertEquals(-4, manager.show());
        assertEquals(List.of("Error ERR_BAD_REQUEST", "Error ERR_UNDER_PREPARING", "Error ERR_NOT_READY", "Ready ad1",
                "Error ERR_UNDER_SHOWING", "Error ERR_UNDER_SHOWING"), calls);
    }

    @Test
    public void noOrSlowNetwork() throws Exception {
        manager.init(app, "u1", "key");
        until(() -> events().contains("init_ready"));
        // EDGE is not in the fast list, so prepare refuses with -7 and a network error.
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(-7, manager.prepare("ad1"));
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(0, manager.prepare("ad1"));
        until(() -> calls.contains("Ready ad1"));
        // No active network gives -6 for both show and prepare.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(-6, manager.show());
        assertEquals(-6, manager.prepare("ad2"));
        assertEquals(List.of("Error ERR_NETWORK_ERROR", "Ready ad1", "Error ERR_NETWORK_ERROR",
                "Error ERR_NETWORK_ERROR"), calls);
    }

    @Test
    public void serverAnswersToErrorCodes() throws Exception {
        // Each row holds the HTTP status, the message put in the body and the expected error; the
        // message is also the assertion text.
        String[][] answers = {{"400", Constants.ERR_NO_VM, "ERR_NO_VM"}, {"403", Constants.ERR_AD_EXPIRED, "ERR_BAD_REQUEST"},
                {"403", Constants.ERR_INVALID_SIGN, "ERR_BAD_REQUEST"}, {"403", Constants.ERR_INVALID_UID, "ERR_BAD_REQUEST"},
                {"404", Constants.ERR_NO_AD, "ERR_BAD_REQUEST"}, {"500", "boom", "ERR_SERVER_ERROR"},
                {"502", null, "ERR_SERVER_ERROR"}, {"200", null, "ERR_SERVER_ERROR"}}; // null: not JSON, an invalid ad
        manager.init(app, "u1", "key");
        until(() -> events().contains("init_ready"));
        for (String[] answer : answers) {
            calls.clear();
            // A row with a message wraps it in a message field, a 200 row without one gets {} and
            // the rest get Bad.
            String body = answer[1] != null ? "{message:'" + answer[1] + "'}" : answer[0].equals("200") ? "{}" : "Bad";
            server.serve("/v2/ad", Integer.parseInt(answer[0]), body);
            assertEquals(0, manager.prepare("ad1"));
            until(() -> !calls.isEmpty());
            assertEquals(answer[1], List.of("Error " + answer[2]), calls);
        }
    }

    @Test
    public void downloadFailuresAndCommonPackRetry() throws Exception {
        // Material lookup fails first, so the pack never becomes ready and prepare gives -8.
        server.serve("/v2/material", 404, "");
        manager.init(app, "u1", "key");
        until(() -> server.requests("/v2/material").size() == 1);
        assertEquals(-8, manager.prepare("ad1"));
        server.serve("/v2/material", 200, "{material_version:1,pack_url:'https://adplay.example/pack.zip'}");
        server.serve("/icon.png", 404, "");
        // Advancing main-looper time in 100 ms steps lets the retried material request run until
        // init succeeds.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return events().contains("init_ready");
        });
        assertEquals(2, server.requests("/v2/material").size());
        assertEquals(0, manager.prepare("ad1"));
        until(() -> calls.size() >= 3); // the failed init, the prepare before the retry, the missing icon
        assertEquals(List.of("Error ERR_DOWNLOAD_ERROR", "Error ERR_DOWNLOAD_ERROR", "Error ERR_DOWNLOAD_ERROR"), calls);
    }

    @Test
    public void md5MismatchLeavesPackNotReady() throws Exception {
        // The file list carries a wrong wording checksum, so the extracted pack fails its check.
        servePack("0123");
        manager.init(app, "u1", "key");
        until(() -> calls.contains("Error ERR_DOWNLOAD_ERROR")); // unzipped, checked, reported
        assertEquals(-8, manager.prepare("ad1"));
        assertFalse(events().contains("init_ready"));
        // The refetch only runs as main-looper time advances.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return server.requests("/pack.zip").size() == 2; // fetched again
        });
    }

    @Test
    public void readyAdExpires() throws Exception {
        // expire:1 makes the ready ad lapse; two seconds of main-looper time are enough for
        // ERR_EXPIRED and isReady false.
        serveAd(",expire:1");
        ready("u1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> calls.contains("Error ERR_EXPIRED") && !manager.isReady());
    }

    @Test
    public void badNetworkDuringTrial() throws Exception {
        // A longer time limit keeps the trial running while the streams stop.
        serveAd(",time_limit:30");
        ready("u1");
        ActivityController<AdplayActivity> activity = show();
        View root = activity.get().getWindow().getDecorView();
        play(root);
        until(() -> find(root, "intro_view") == null);
        // Stopping the feed brings up the poor-network notice and then the bad-network view.
        feeding = false;
        until(() -> find(root, "poornet") != null);
        until(() -> find(root, "badnet_view") != null);
        until(() -> events().contains("badnet"));
        find(root, "exception_exit_btn").performClick();
        until(() -> activity.get().isFinishing());
        activity.pause().stop();
        assertTrue(calls.contains("Closed CLOSE_BUTTON"));
    }

    /**
     * Tests that need a ready ad start here.
     */
    void ready(String user) throws Exception {
        manager.init(app, user, "key");
        until(() -> events().contains("init_ready"));
        prepare();
    }

    void prepare() throws Exception {
        // Drops an earlier Ready so the wait below needs a new one.
        calls.remove("Ready ad1");
        assertEquals(0, manager.prepare("ad1"));
        until(() -> calls.contains("Ready ad1"));
    }

    /** Shows the ad and does the device's part up to the intro screen. */
    ActivityController<AdplayActivity> show() throws Exception {
        // show() asks the system to start the activity; the intent it started is taken from the
        // shadow application and used to build it through setup.
        assertEquals(0, manager.show());
        ActivityController<AdplayActivity> activity = Robolectric.buildActivity(AdplayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        View root = activity.get().getWindow().getDecorView();
        // Reports system UI visibility 0 and advances 400 ms of main-looper time before the
        // surface is offered.
        root.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextureView game = (TextureView) find(root, "game_view");
        // A 320 by 470 surface becomes available on the game view.
        game.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        return activity;
    }

    void play(View root) throws Exception {
        // The feeder thread sends both payloads every 100 ms until a test or tearDown clears
        // feeding.
        feeding = true;
        new Thread(() -> {
            while (feeding) {
                streams.send("/video", NALS);
                streams.send("/audio", ADTS);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        // All three streams must connect, and the audio event arrive, before the play button is
        // pressed.
        until(() -> events().containsAll(List.of("connect_video", "connect_audio", "connect_control", "get_audio")));
        TextureView game = (TextureView) find(root, "game_view");
        // A surface update is reported before the play click.
        game.getSurfaceTextureListener().onSurfaceTextureUpdated(game.getSurfaceTexture());
        find(root, "play_btn").performClick();
    }

    static View find(View view, String tag) {
        // Views are matched by content description, depth first; the first match wins, and null
        // comes back when none matches.
        if (tag.equals(view.getContentDescription())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the manager's private controller to check its modes and chosen language.
     */
    AdplayCentralController ctl() throws Exception {
        Field field = AdplayManager.class.getDeclaredField("centralController");
        field.setAccessible(true);
        return (AdplayCentralController) field.get(manager);
    }

    List<String> events() {
        List<String> values = new ArrayList<>();
        for (StandInServer.Request request : server.requests("/v2/events")) {
            try {
                // Each posted body is JSON with the event name under value; a missing value gives
                // an empty string, and a body that is not JSON fails the test.
                values.add(new JSONObject(new String(request.body)).optString("value"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return values;
    }

    /**
     * Makes a connected network of this type and subtype the active one that the manager's checks
     * read.
     */
    void network(int type, int subtype) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    void serveAd(String extra) throws Exception {
        // The replace puts the extra fields into the outer object just after the streams object,
        // so ",expire:1" makes the text end in "}, expire:1}"; JSONObject then turns the lenient
        // text into strict JSON.
        server.serve("/v2/ad", 200, new JSONObject(AD.replace("}}", "}" + extra + "}")).toString());
    }

    void servePack(String wordingMd5) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Name and content pairs: the wording, one image, and filelist.txt giving each file's
            // name and MD5; only the wording checksum comes from the argument.
            String[] files = {"adplay_wording.json", WORDING, "common/exit_buttonup.png", "png",
                    "filelist.txt", "adplay_wording.json " + wordingMd5 + "\ncommon/exit_buttonup.png " + md5("png")};
            // Steps by two over the name-content pairs.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes());
            }
        }
        server.serve("/pack.zip", 200, bytes.toByteArray());
    }

    static String md5(String text) throws Exception {
        // BigInteger with sign 1 reads the digest as positive, and %032x pads leading zeros back
        // to 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
