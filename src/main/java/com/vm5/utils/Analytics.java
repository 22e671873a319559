/*
 * Builds one JSON event per call and posts it to the AdPlay events endpoint, stamped with this
 * object's session id, the ids it holds, the screen size, the time and the SDK version. Each
 * public send method fills the type, value and extra, then hands off to send. Events are built on
 * the caller's thread and then queued on one static single-thread executor shared by every
 * instance. Requests therefore go out one at a time, in the order they were queued. After release,
 * new events are dropped.
 */
package com.vm5.utils;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.vm5.adplay.Constants;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the events of one session (an init or an ad) to the AdPlay server.
 */
public class Analytics {

    private static final String LOG_TAG = "Analytics";
    /**
     * Whether the scheme is https or http is fixed by Constants.ENABLE_HTTPS, and every instance
     * posts to this same URL.
     */
    private static final String URL = (Constants.ENABLE_HTTPS ? "https" : "http") + "://adplay.example/v2/events";

    /** Events leave in order on one background thread, shared by all sessions. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, LOG_TAG);
            // Daemon, so a queued or running send does not keep the runtime from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Used only from the sender thread, where each synchronous post blocks until its handler has
     * run.
     */
    private static final SyncHttpClient client = new SyncHttpClient();

    /**
     * Random per instance, and sent with every event of this object so the server can group them.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final String userId;
    private final String adId;
    /**
     * Filled by the constructor or the setters, and read by send on the calling thread, so each
     * event carries the values current at that call.
     */
    private String apkId;
    private String campaignId;
    private String googleAdId;
    /**
     * Stays 0 until setScreenSize, so earlier events report a 0 x 0 screen.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Volatile so a release on one thread is seen by send calls on other threads.
     */
    private volatile boolean released = false;

    public Analytics(Context context, String userId, String apkId, String adId, String campaignId,
            String googleAdId) {
        this.userId = userId;
        this.apkId = apkId;
        this.adId = adId;
        this.campaignId = campaignId;
        this.googleAdId = googleAdId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }

    public void setApkId(String apkId) {
        this.apkId = apkId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void sendStateEvent(Context context, String state) {
        send(context, "state", state, null);
    }

    public void sendStateEvent(Context context, String state, String message) {
        send(context, "state", state, message);
    }

    public void sendStateEvent(Context context, String state, JSONObject info) {
        send(context, "state", state, info);
    }

    public void sendTouchEvent(Context context, String touch) {
        send(context, "touch", touch, null);
    }

    public void sendToStoreEvent(Context context, String from) {
        send(context, "to_store", from, null);
    }

    public void sendCloseEvent(Context context, String from) {
        send(context, "close", from, null);
    }

    /**
     * The seconds become the decimal string value, for example 15 becomes "15", and the stats go
     * under "extra".
     */
    public void sendIntroTimeClockEvent(Context context, int seconds, JSONObject stats) {
        send(context, "intro_time", String.valueOf(seconds), stats);
    }

    public void sendPlayTimeClockEvent(Context context, int seconds, JSONObject stats) {
        send(context, "play_time", String.valueOf(seconds), stats);
    }

    /**
     * Events sent after this are dropped.
     */
    public void release() {
        // Events already queued on the sender still go out; only later send calls are stopped.
        released = true;
    }

    private void send(Context context, String type, String value, Object extra) {
        if (released) {
            AdLog.d(LOG_TAG, "released, drop " + type + ": " + value);
            return;
        }
        // Built here, before queueing, so setter calls after this do not change the event in
        // flight.
        final JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("value", value);
            // putOpt leaves out null values, so a missing extra or id drops its key instead of
            // writing null.
            event.putOpt("extra", extra);
            event.put("session_id", sessionId);
            event.putOpt("user_id", userId);
            event.putOpt("unique_id", Utils.getUniqueId(context));
            event.putOpt("google_ad_id", googleAdId);
            event.putOpt("ad_id", adId);
            event.putOpt("apk_id", apkId);
            event.putOpt("campaign_id", campaignId);
            event.put("screen_width", screenWidth);
            event.put("screen_height", screenHeight);
            // Time of building, not of posting, which may happen later if the queue is busy.
            event.put("time", System.currentTimeMillis());
            event.put("sdk_version", Constants.ADPLAY_SDK_VERSION);
        } catch (JSONException e) {
            // The event is dropped rather than sent partly filled.
            AdLog.e(LOG_TAG, "event: " + e);
            return;
        }
        AdLog.d(LOG_TAG, "send " + type + ": " + value);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                client.post(null, URL, new StringEntity(event.toString(), "UTF-8"), "application/json",
                        new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                                // A failure is only logged; the event is not retried and is lost.
                                AdLog.e(LOG_TAG, "send failed: " + statusCode + " " + e);
                            }
                        });
            }
        });
    }
}
