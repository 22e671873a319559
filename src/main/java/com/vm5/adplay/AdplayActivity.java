/*
 * Runs one full-screen streamed ad trial. It feeds video, audio and control streams into a player
 * that draws on a TextureView and takes the view's touches, and it reports each state to
 * analytics. onCreate reads the ad settings from the shared central controller and starts a
 * background thread. That thread builds the player and waits on a latch until the view's surface
 * exists. The first system UI visibility change measures the screen and builds the UI. Player, UI
 * flow and timer events come back as Handler messages that dispatchMessage routes by numeric
 * range. An intro timer counts seconds until playing starts, then a trial timer counts toward the
 * time limit. onStop closes the ad with the recorded close code.
 */
package com.vm5.adplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.vm5.adplay.core.AdplayCentralController;
import com.vm5.adplay.core.ResourceManager;
import com.vm5.adplay.player.Adplayer;
import com.vm5.adplay.player.DefaultRenderBuilder;
import com.vm5.adplay.player.ReportInfo;
import com.vm5.ui.AdplayView;
import com.vm5.ui.App11UiFlow;
import com.vm5.ui.UiFlow;
import com.vm5.utils.AdLog;
import com.vm5.utils.Analytics;
import com.vm5.utils.Utils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Needs the controller to hold an ad response before it starts, since onCreate reads every setting
 * from it.
 */
public class AdplayActivity extends Activity {

    private static final String LOG_TAG = "AdplayActivity";

    // System
    private Context context;
    /**
     * Zero until onFullScreen records the decor view's size; while both values are zero the UI has
     * not been built.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Taken from the ad response in onCreate; landscape locks the activity to landscape and any
     * other value locks it to portrait.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    // Time
    private int timeLimit;
    /**
     * Seconds counted by the trial timer since playing began; the trial ends once it reaches
     * timeLimit.
     */
    private int trialTime = 0;
    /**
     * Seconds counted by the intro timer before playing starts; reportStats sends it with stats
     * while playing is false.
     */
    private int introTime = 0;

    // Close flag
    private boolean stopped = false;
    /**
     * Passed to closeAd in onStop. It stays UNKNOWN unless a store, exit-button, back-key or
     * trial-end path sets it first, and UNKNOWN is reported as a system leave.
     */
    private int closeCode = Constants.CLOSE_TYPE_UNKNOWN;

    // Handler
    private ActivityHandler handler = new ActivityHandler(this);
    /**
     * Created at the end of onCreate and runs both timers; onDestroy shuts it down, which also
     * stops any timer still scheduled.
     */
    private ScheduledThreadPoolExecutor scheduler = null;
    private ScheduledFuture<?> trialTimer = null;
    private ScheduledFuture<?> introTimer = null;
    /**
     * Wall-clock time of the latest intro tick, used to line up the first trial tick with the
     * intro's one-second rhythm.
     */
    private long lastIntroTick = 0;

    // Surface
    private CountDownLatch surfaceReady = new CountDownLatch(1);
    /**
     * Set together with surface when the view's texture becomes available, at the moment the
     * one-count surfaceReady latch is released for the streaming thread.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    // Flags
    private boolean leaving = false;
    /**
     * Set once startPlaying runs; it blocks a second start and switches stats reports from intro
     * seconds to trial seconds.
     */
    private boolean playing = false;
    /**
     * Makes handleDisconnect act on the first failure only; later errors are just logged.
     */
    private boolean disconnected = false;
    private boolean engineeringMode = false;

    // Rooms
    private AdplayCentralController centralController;
    private ResourceManager resourceManager;
    private UiFlow uiFlow;

    // Adplayer
    private Adplayer player;
    private AdplayView adplayView;

    // Report
    private Analytics analytics;
    /**
     * Stays null unless engineering mode is on, in which case it shows live stream stats.
     */
    private TextView statsView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "AdplayActivity onCreate enter");

        // Without extras the activity finishes before any field is set; the later lifecycle
        // callbacks check for null where they touch those fields.
        if (getIntent().getExtras() == null) {
            Log.e(LOG_TAG, "intent with null extras. Don't load anything");
            finish();
            return;
        }

        context = this;
        // getObject hands out the controller only when asked for the controller class by an
        // AdplayActivity, so this cast receives the controller held by the manager singleton.
        centralController = (AdplayCentralController) AdplayManager.getInstance().getObject(
                AdplayCentralController.class.getName(), this);
        resourceManager = centralController.getResourceManager();
        timeLimit = centralController.getAdResponse().getTimeLimit();
        orientation = centralController.getAdResponse().getOrientation();
        engineeringMode = centralController.isEngineeringMode();

        analytics = centralController.getAnalytics();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Loads the background file into a resource registered under APK_BG_RESOURCE_ID before the
        // UI flow is created.
        String bgFile = resourceManager.getFilePath(ResourceManager.APK_BG, ResourceManager.ROOT, null);
        resourceManager.buildResourceFromFile(context, bgFile, ResourceManager.APK_BG_RESOURCE_ID);
        setupFullScreen();
        // Streaming starts now, but its thread blocks until the surface exists. The scheduler is
        // created right after, which is early enough because timers only start once the UI is
        // built from a later callback.
        startStreaming();
        scheduler = new ScheduledThreadPoolExecutor(5);

        Log.d(LOG_TAG, "AdplayActivity onCreate leave");
    }

    @SuppressLint("NewApi")
    private void setupFullScreen() {
        Log.d(LOG_TAG, "setupFullScreen in");
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content view is set; that holds because
        // setContentView is only called later, in initUiFlow.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Each flag is added only on an API level that defines it: hide navigation from 14,
        // fullscreen from 16, sticky immersive from 19.
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
        // A visibility change after these flags are applied is what triggers measuring the screen
        // and building the UI in onFullScreen.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        onFullScreen();
                    }
                });
        Log.d(LOG_TAG, "setupFullScreen out");
    }

    private void onFullScreen() {
        Log.d(LOG_TAG, "onFullScreen");

        // Only the first call with an unmeasured screen does the setup; later visibility changes,
        // such as bars reappearing, do nothing here.
        if (screenWidth == 0 && screenHeight == 0) {
            Window window = getWindow();
            screenWidth = window.getDecorView().getWidth();
            screenHeight = window.getDecorView().getHeight();
            Log.d(LOG_TAG, "onFullScreen: " + window.getDecorView().getWidth() + ", "
                    + window.getDecorView().getHeight());
            analytics.setScreenSize(screenWidth, screenHeight);
            centralController.setUiFlowClassName("com.vm5.ui.App11UiFlow");
            initUiFlow(centralController.getUiFlowClassName());
        }
    }

    private void initUiFlow(String uiClassName) {
        Log.d(LOG_TAG, "initUiFlow in");
        // The player view and the optional stats view must exist before the flow is created, since
        // both are handed to it before setup builds the content view.
        setupAdplayView();
        setupEngineerView();
        uiFlow = new App11UiFlow(context, screenWidth, screenHeight, orientation, handler);

        uiFlow.setCentralController(centralController);
        uiFlow.setAdplayerView(adplayView);
        uiFlow.setEngineerView(statsView);
        uiFlow.setSessionId(analytics.getSessionId());

        setContentView(uiFlow.setup());

        // The shown state is reported and the controller notified as soon as the content view is
        // set, before the stream has started playing.
        analytics.sendStateEvent(context, "shown");
        centralController.shownAd();
        
        // Message 2002 comes back to handleUiMessage after 400 ms and makes the flow perform UI
        // action 1002; the intro timer starts counting at the same time.
        handler.sendEmptyMessageDelayed(2002, 400);
        startIntroTimer();
        Log.d(LOG_TAG, "initUiFlow out");
    }

    /**
     * Start streaming related call
     */
    private void startStreaming() {
        // Runs off the main thread because it blocks on surfaceReady; the player reports back to
        // the activity through handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String videoUrl = centralController.getAdResponse().getVideoStream();
                String audioUrl = centralController.getAdResponse().getAudioStream();
                String controlUrl = centralController.getAdResponse().getCtrlStream();
                int vmWidth = centralController.getAdResponse().getVmWidth();
                int vmHeight = centralController.getAdResponse().getVmHeight();
                DefaultRenderBuilder builder = new DefaultRenderBuilder(videoUrl, audioUrl,
                        controlUrl, videoFormat(vmWidth, vmHeight), createAudioFormat());
                player = Adplayer.Factory.newInstance(context, builder, handler);
                try {
                    // Waits until onSurfaceTextureAvailable creates the surface or onStop releases
                    // the latch while stopping; the stopped check below keeps the second case from
                    // starting the player.
                    surfaceReady.await();
                } catch (InterruptedException e) {
                    // Just ignore
                }
                if (stopped) {
                    return;
                }
                player.setSurface(surface);
                player.prepare();
                player.start();
                // Touches on the player view are routed to the player's input track renderer,
                // which must implement View.OnTouchListener for this cast to succeed.
                adplayView.setOnTouchListener((View.OnTouchListener) player.getInputTrackRenderer());
            }
        }).start();
    }

    /**
     * Show poor network status
     */
    private void showPoorNetwork() {
        AdLog.d(LOG_TAG, "showPoorNetwork");
        uiFlow.performUIAction(1009);
        analytics.sendStateEvent(context, "poornet");
    }

    /**
     * Hide poor network status
     */
    private void hidePoorNetwork() {
        AdLog.d(LOG_TAG, "hidePoorNetwork");
        uiFlow.performUIAction(1010);
    }

    /**
     * Show bad network status
     */
    private void showBadNetwork() {
        AdLog.d(LOG_TAG, "showBadNetwork");
        uiFlow.performUIAction(1011);
    }

    /**
     * Create {@link AdplayView}
     */
    private void setupAdplayView() {

        int statsSize;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Stats size scales with height in landscape and width in portrait. For example, a
            // 1080-pixel landscape height gives round(2.592) = 3, and a 720-pixel portrait width
            // gives round(1.728) = 2.
            statsSize = (int) Math.round(screenHeight * 0.0024);
        } else {
            statsSize = (int) Math.round(screenWidth * 0.0024);
        }

        adplayView = new AdplayView(context, screenWidth, screenHeight, orientation, statsSize);
        // surfaceListener is what hands the texture to the waiting streaming thread once the view
        // has one.
        adplayView.setSurfaceTextureListener(surfaceListener);
        adplayView.setContentDescription(Constants.TAG_GAME_VIEW);
    }

    /**
     * The first trial step, update UI, start the timer and audio rendering
     */
    private void startPlaying() {
        uiFlow.performUIAction(1008);
        // Audio playback is switched on only here, when the trial begins.
        player.setAudioPlaying(true);
        // startTrialTimer also stops the intro timer, so introTime freezes at this point.
        startTrialTimer();
        analytics.sendStateEvent(context, "playing");
        playing = true;
    }

    /**
     * Process intro stage UI click
     * 
     * @param action UI action code
     */
    private void onIntroClick(int action) {
        switch (action) {
        // 2005 is the only intro click reported; other codes are ignored.
        case 2005:
            analytics.sendTouchEvent(context, "intro_first_click");
            break;
        }
    }

    /**
     * Move to store
     * 
     * @param from Entry ID
     */
    private void moveToStore(int from) {
        // Once onStop has run this does nothing, since the ad is already closed.
        if (!stopped) {
            stopTimer();

            sendStoreEvent(from);
            // Set before finish so that onStop passes the store close code to closeAd.
            closeCode = Constants.CLOSE_TYPE_TOSTORE;

            String marketLink = centralController.getAdResponse().getStoreUrl();
            // A link equal to this fixed address opens nothing and just finishes.
            if (marketLink != null && marketLink.equals("http://vm5.com")) {
                AdLog.d(LOG_TAG, "Move to vm5.com, finish it.");
                finish();
            } else if (marketLink != null && (marketLink.startsWith("http") || marketLink.startsWith("market"))) {
                // The rewritten link is tried first. If no activity handles it, the unmodified
                // link is tried, and if that also fails the failure is only logged before
                // finishing.
                String newLink = Utils.replaceGooglePlayLink(marketLink);
                AdLog.d(LOG_TAG, "mMarketLink = " + marketLink + ", newLink = " + newLink);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        AdLog.e(LOG_TAG, "No app opens " + marketLink);
                    }
                }
                finish();
            } else {
                AdLog.d(LOG_TAG, "Move to some bad link, finish it.");
                finish();
            }
        }
    }

    /**
     * Close the trial view
     * 
     * @param from Entry ID
     */
    private void moveToExit(int from) {
        AdLog.d(LOG_TAG, "moveToExit: " + from);
        // sendExitEvent sets closeCode from the entry ID before finish, so onStop reports the
        // matching close reason.
        sendExitEvent(from);
        finish();
    }

    /**
     * Send store event for report
     * 
     * @param from Entry ID
     */
    private void sendStoreEvent(int from) {
        // Entry IDs arrive as msg.arg1 of message 2000. IDs 4 and 7 share one label, as do 5 and
        // 8, and any other ID sends no store event.
        switch (from) {
        case 1:
            analytics.sendToStoreEvent(context, "top_store");
            break;

        case 3:
            analytics.sendToStoreEvent(context, "end_b_store");
            break;

        case 6:
            analytics.sendToStoreEvent(context, "end_auto_store");
            break;

        case 4:
        case 7:
            analytics.sendToStoreEvent(context, "intro_exception_b_store");
            break;

        case 5:
        case 8:
            analytics.sendToStoreEvent(context, "badnet_b_store");
            break;

        default:
            break;
        }
    }

    /**
     * Send exit event for report
     * 
     * @param from Entry ID
     */
    private void sendExitEvent(int from) {
        // Besides the close event, this picks the closeCode that onStop passes on. 1 is the exit
        // button and 10 the back key sent by onBackPressed. 6 is the trial end and sends no close
        // event; other IDs leave the code unchanged.
        switch (from) {
        case 1:
            analytics.sendCloseEvent(context, "top_exit");
            closeCode = Constants.CLOSE_TYPE_BUTTON;
            break;

        case 10:
            analytics.sendCloseEvent(context, "system_back");
            closeCode = Constants.CLOSE_TYPE_BACKKEY;
            break;

        case 6:
            closeCode = Constants.CLOSE_TYPE_TRIAL_END;
            break;

        default:
            break;
        }
    }

    /**
     * Setup for engineering mode.
     */
    private void setupEngineerView() {
        // Outside engineering mode statsView stays null, which reportStats checks before writing
        // to it.
        if (!engineeringMode) {
            return;
        }

        statsView = new TextView(context);
        statsView.setTextSize(11);
        statsView.setGravity(Gravity.CENTER);
        statsView.setBackgroundColor(Constants.COLOR_TRANS_GRAY);
        statsView.setTextColor(Constants.COLOR_BG_WHITE);
    }

    /**
     * Report the stats info to outside
     * 
     * @param info The report info
     */
    private void reportStats(ReportInfo info) {

        if (info == null) {
            return;
        }

        // Before playing, stats are tagged with the intro seconds; afterwards, with the trial
        // seconds.
        if (!playing) {
            analytics.sendIntroTimeClockEvent(context, introTime, info.toJson());
        } else {
            analytics.sendPlayTimeClockEvent(context, trialTime, info.toJson());
        }

        if (engineeringMode && statsView != null) {

            // Byte rates are divided by 1000 to show KB/s; for example, 256000 becomes 256.
            String stats = "Latency: " + info.getLatency() + " ms\t Wps: " + info.getWps()
                    + "\t Fps: " + info.getFps() + "\t VBps: " + info.getVbs() / 1000
                    + "KB/s\t ABps: " + info.getAbs() / 1000 + "KB/s";
            statsView.setText(stats);
        }
    }

    /**
     * Start time counter
     */
    private void startIntroTimer() {
        AdLog.d(LOG_TAG, "startIntroTimer");
        // The first tick runs at once, then again one second after each run finishes, and each
        // tick stamps lastIntroTick for the trial timer's alignment. Exceptions are caught because
        // an uncaught one would suppress all later runs of a scheduled task.
        introTimer = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    AdLog.d(LOG_TAG, "mIntroTime = " + introTime);
                    lastIntroTick = System.currentTimeMillis();
                    introTime++;
                } catch (Exception e) {
                    AdLog.d(LOG_TAG, "catch mIntroTimer exception: " + e);
                    e.printStackTrace();
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Start the trial time, it will automatically close this UI after the trial time reached
     */
    private void startTrialTimer() {
        AdLog.d(LOG_TAG, "startTimer: " + timeLimit);
        stopIntroTimer();

        // Keeps the trial ticks on the intro's one-second rhythm: if the last intro tick was 300
        // ms ago, the first trial tick comes after 700 ms. If over a second has passed, the delay
        // is negative, which the executor runs at once.
        long initDelay = 1000 - (System.currentTimeMillis() - lastIntroTick);
        AdLog.d(LOG_TAG, "initDelay = " + initDelay);
        trialTimer = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                AdLog.d(LOG_TAG, "mTrialTime = " + trialTime);
                trialTime++;
                // With timeLimit 30 the 30th tick sends 2006, and every later tick sends it again
                // until this timer is cancelled.
                if (trialTime >= timeLimit) {
                    handler.sendEmptyMessage(2006);
                }
            }
        }, initDelay, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop all timer
     */
    private void stopTimer() {
        stopIntroTimer();
        if (trialTimer != null) {
            // cancel(true) interrupts a tick that is running, and clearing the field makes a
            // repeated call a no-op.
            trialTimer.cancel(true);
            trialTimer = null;
            AdLog.d(LOG_TAG, "stopTimer cancel mPlayTimer");
        }
    }

    /**
     * Stop intro timer
     */
    private void stopIntroTimer() {
        if (introTimer != null) {
            introTimer.cancel(true);
            introTimer = null;
            AdLog.d(LOG_TAG, "stopIntroTimer cancel mIntroTimer");
        }
    }

    /**
     * Finish current trial
     */
    private void finishTrial() {
        // Stopping the timer here is what ends the repeated 2006 messages from the trial timer.
        centralController.finishAd();
        analytics.sendStateEvent(context, "play_end");
        uiFlow.performUIAction(1016);
        stopTimer();
        stopStreaming();
    }

    /**
     * Notify the central controller to close the ad
     */
    private void closeAd(int code) {
        // UNKNOWN means no store, exit or trial-end path set a code before onStop, for example on
        // the home key. The null checks cover an activity that finished in onCreate without
        // extras.
        if (code == Constants.CLOSE_TYPE_UNKNOWN && analytics != null) {
            // System leave
            analytics.sendCloseEvent(context, "system_out");
        }

        if (centralController != null) {
            centralController.closeAd(code);
        }
    }

    @Override
    public void onBackPressed() {
        AdLog.d(LOG_TAG, "onBackPressed");
        // Back does nothing until the UI flow exists and allows it; 10 is the entry ID that
        // sendExitEvent maps to the back-key close code.
        if (uiFlow != null && uiFlow.isBackKeyEnabled()) {
            sendExitEvent(10);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        AdLog.d(LOG_TAG, "onDestroy");
        // Drops pending messages so no dispatch reaches a destroyed activity; shutdownNow also
        // stops any timer still scheduled.
        handler.removeCallbacksAndMessages(null);
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (uiFlow != null) {
            uiFlow.release();
            uiFlow = null;
        }

        if (resourceManager != null) {
            resourceManager.release();
        }
        resourceManager = null;

        centralController = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AdLog.d(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        AdLog.d(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // stopped makes this teardown run once; later stops only call through to the superclass.
        if (stopped) {
            // Already stopped and closed
        } else {
            stopped = true;
            // The ad is closed with whatever closeCode the leave paths recorded, still UNKNOWN if
            // none did.
            closeAd(closeCode);
            AdLog.d(LOG_TAG, "onStop");
            // Pending start-playing (2004) and to-store (2000) messages are removed so neither
            // runs after stopping.
            handler.removeMessages(2004);
            handler.removeMessages(2000);
            stopStreaming();
            stopTimer();
            // Releases the streaming thread if it is still waiting on the surface; stopped is
            // already true, so it returns without starting the player.
            surfaceReady.countDown();
            finish();
        }
        super.onStop();
    }

    /**
     * Stop streaming related logic
     */
    private void stopStreaming() {
        // player is null until the streaming thread creates it, and also when onCreate ended
        // early.
        AdLog.d("stopStreaming");
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Create the {@link MediaFormat} of the video to decode
     * 
     * @param width Width of video
     * @param height Height of video
     * @return The consumed {@link MediaFormat}
     */
    private MediaFormat videoFormat(int width, int height) {
        // Video is decoded as H.264 at the width and height from the ad response.
        return MediaFormat.createVideoFormat("video/avc", width,
                height);
    }

    /**
     * Create the {@link MediaFormat} of the audio to decode
     * 
     * @return The consumed {@link MediaFormat}
     */
    private MediaFormat createAudioFormat() {
        AdLog.d(LOG_TAG, "initAACAudioFormat");
        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", Constants.DEFAULT_AUDIO_SAMPLE_RATE,
                Constants.DEFAULT_AUDIO_CHANNEL);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, Constants.DEFAULT_AUDIO_SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Constants.DEFAULT_AUDIO_CHANNEL);
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        byte[] data = new byte[] { (byte) 0x15, (byte) 0x08 };
        ByteBuffer csd0 = ByteBuffer.wrap(data);
        // The two fixed bytes are passed to the decoder as its codec-specific data under csd-0.
        audioFormat.setByteBuffer("csd-0", csd0);
        // A value of 1 tells the decoder that each AAC frame arrives with an ADTS header.
        audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        return audioFormat;
    }

    /**
     * Change UI status when {@link Surface} is ready, if not ready, disconnect.
     */
    private void tryToStartPlaying() {
        // Reached through message 2004; a second request while already playing is only logged.
        if (playing) {
            AdLog.d(LOG_TAG, "tryToStartPlaying twice?");
        } else if (player.isReady() && player.isQualified()) {
            if (!player.isRendering()) {
                AdLog.d(LOG_TAG, "Not rendering");
                handleError(1304);
            } else {
                startPlaying();
            }
        } else {
            AdLog.d(LOG_TAG, "Adplayer is not ready or not qualified");
            handleError(1305);
        }
    }

    private void handleError(int msgType) {
        // Errors without extra data go through the same one-shot disconnect path.
        handleDisconnect(msgType, null);
    }

    /**
     * Play failed, disconnect.
     * 
     * @param msgType Message type of the failure
     * @param obj Extra error info
     */
    private void handleDisconnect(int msgType, Object obj) {
        if (disconnected) {
            AdLog.d(LOG_TAG, "onHandleDisconnect: ignore " + msgType);
            return;
        }
        disconnected = true;

        // Stream errors 1003, 1009 and 1015 carry a JSONObject in obj; other listed codes send
        // only a label, and unlisted codes send no state event but still disconnect.
        switch (msgType) {
        case 1003:
            analytics.sendStateEvent(context, "error_video", (JSONObject) obj);
            break;
        case 1009:
            analytics.sendStateEvent(context, "error_audio", (JSONObject) obj);
            break;
        case 1015:
            analytics.sendStateEvent(context, "error_control", (JSONObject) obj);
            break;
        case 1305:
            analytics.sendStateEvent(context, "intro_badnet");
            break;
        case 1304:
            analytics.sendStateEvent(context, "intro_badrender");
            break;
        case 1303:
            analytics.sendStateEvent(context, "badnet");
            break;
        case 1201:
            analytics.sendStateEvent(context, "video_codec_error");
            break;
        case 1203:
            analytics.sendStateEvent(context, "audio_codec_error");
            break;
        }

        // Whatever the cause, the user sees the bad-network UI, then timers and streaming stop;
        // the activity itself stays open.
        showBadNetwork();

        stopTimer();
        stopStreaming();
    }

    private void dispatchMessage(Message msg) {
        // Codes are grouped by range: below 300 ignored, 300 to 1099 state, 1100 to 1299 playback,
        // 1300 to 1399 reports, 1400 to 2099 UI, and 2100 and above dropped. For example, 1302
        // goes to handleReportMessage.
        if (msg.what < 300) {
            handleNoopMessage(msg);
        } else if (msg.what < 1100) {
            handleStateMessage(msg);
        } else if (msg.what < 1300) {
            handlePlayMessage(msg);
        } else if (msg.what < 1400) {
            handleReportMessage(msg);
        } else if (msg.what < 2100) {
            handleUiMessage(msg);
        }
    }

    private void handleStateMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            analytics.sendStateEvent(context, "connect_video");
            break;
        case 1001:
            analytics.sendStateEvent(context, "get_video");
            break;
        case 1002:
            analytics.sendStateEvent(context, "first_video");
            break;
        // Stream failures go to the one-shot disconnect with their error payload; the other listed
        // codes only report a state label.
        case 1003:
        case 1009:
        case 1015:
            handleDisconnect(msg.what, msg.obj);
            break;
        case 1006:
            analytics.sendStateEvent(context, "connect_audio");
            break;
        case 1007:
            analytics.sendStateEvent(context, "get_audio");
            break;
        case 1008:
            analytics.sendStateEvent(context, "first_audio");
            break;
        case 1012:
            analytics.sendStateEvent(context, "connect_control");
            break;
        case 1013:
            analytics.sendStateEvent(context, "get_control");
            break;
        default:
            break;
        }
    }

    private void handlePlayMessage(Message msg) {
        switch (msg.what) {
        // Codec errors 1201 and 1203 end the trial through the same disconnect path.
        case 1201:
        case 1203: {
            handleError(msg.what);
            break;
        }
        case 1205: {
            analytics.sendTouchEvent(context, "playing_first_click");
            break;
        }
        }
    }

    private void handleReportMessage(Message msg) {

        switch (msg.what) {
        case 1301: {
            ReportInfo info = (ReportInfo) msg.obj;
            reportStats(info);
            break;
        }
        case 1302: {
            // An arg1 of 1 shows the poor-network notice; any other value hides it.
            if (msg.arg1 == 1) {
                showPoorNetwork();
            } else {
                hidePoorNetwork();
            }
            break;
        }
        // 1303 is the bad-network report and is handled as a disconnect.
        case 1303: {
            handleError(msg.what);
            break;
        }
        }
    }

    private void handleUiMessage(Message msg) {
        switch (msg.what) {
        // 2002 is the delayed message sent by initUiFlow.
        case 2002: {
            uiFlow.performUIAction(1002);
            break;
        }
        case 2005: {
            onIntroClick(2005);
            break;
        }
        case 2004: {
            tryToStartPlaying();
            break;
        }
        case 2006: {
            AdLog.d(LOG_TAG, "Received MSG_UI_FINISH");
            finishTrial();
            break;
        }
        case 2000: {
            AdLog.d(LOG_TAG, "MSG_UI_TOSTORE: mIsLeaving = " + leaving);
            // leaving lets only the first store or exit request act; arg1 carries the entry ID.
            if (!leaving) {
                leaving = true;
                moveToStore(msg.arg1);
            }
            break;
        }
        case 2001: {
            AdLog.d(LOG_TAG, "MSG_UI_EXIT: mIsLeaving = " + leaving);
            if (!leaving) {
                leaving = true;
                moveToExit(msg.arg1);
            }
            break;
        }
        }
    }

    private void handleNoopMessage(Message msg) {
        // NONE
    }

    private static class ActivityHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the activity; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<AdplayActivity> activityRef;

        public ActivityHandler(AdplayActivity activity) {
            activityRef = new WeakReference<AdplayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdplayActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (player != null) {
                // Each new frame drawn into the texture is reported to the player.
                player.onFrameUpdated();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            AdLog.d(LOG_TAG, "onSurfaceTextureDestroyed");
            // Returning false means TextureView does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            AdLog.d(LOG_TAG, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            AdLog.d(LOG_TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
            // The surface is stored before the countdown, so the streaming thread sees it once
            // await returns.
            surfaceTexture = surface;
            AdplayActivity.this.surface = new Surface(surfaceTexture);
            surfaceReady.countDown();
        }
    };
}
