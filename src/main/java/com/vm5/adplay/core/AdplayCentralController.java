/*
 * Drives one ad through its lifecycle. init validates the user id and app key, strips the suffix
 * flags and starts loading shared resources. prepare checks state and network, requests an ad on a
 * new thread and then loads that ad's resources, and show launches AdplayActivity once the ad is
 * ready. A single state field moves INIT→PREPARING→READY→SHOW and falls back to INIT on error,
 * close or expiry. Resource results, the expiry timer and analytics release all arrive as messages
 * on a private HandlerThread processed by handleMessage. Callers must run init, wait for common
 * resources, then prepare, then show; outcomes reach the app through the listener.
 */
package com.vm5.adplay.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adplay.AdplayActivity;
import com.vm5.adplay.AdplayCloseCode;
import com.vm5.adplay.AdplayErrorCode;
import com.vm5.adplay.AdplayListener;
import com.vm5.adplay.Constants;
import com.vm5.network.AdplayRequestClient;
import com.vm5.utils.AdLog;
import com.vm5.utils.Analytics;
import com.vm5.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods run on the caller's thread, handleMessage runs on handlerThread, and request
 * callbacks and the ad-id lookup run on other threads. All of them read and write the same fields.
 */
public class AdplayCentralController implements Handler.Callback {
    private static final String LOG_TAG = "AdplayCentralController";
    /**
     * These are matched against the raw user id in init. DEV_MOCK_SUFFIX must be tested first
     * because it begins with DEV_SUFFIX.
     */
    private static final String DEV_SUFFIX = "_vm5dev";
    private static final String MOCK_SUFFIX = "_vm5mock";
    private static final String DEV_MOCK_SUFFIX = "_vm5dev_vm5mock";

    private Context context;
    /**
     * initAnalytics records init events only. adAnalytics records one prepare/show cycle. Each is
     * released later through a message that carries the instance, so the release applies only if
     * the field still holds that same object.
     */
    private Analytics initAnalytics = null;
    private Analytics adAnalytics = null;
    private AdplayResponse adResponse = null;

    private String userId = null;
    private String appKey = null;
    private String preferredLanguage = null;
    private String language = null;
    private String uniqueId = null;
    private String adId = null;
    private String googleAdId = null;

    private AdplayListener listener = null;
    private boolean engineeringMode = false;
    private boolean mockMode = false;
    /**
     * Only the MSG_COMMON_RESOURCE_READY message sets this true, and init clears it. prepare
     * returns -8 while it is false.
     */
    private boolean commonResourceReady = false;

    // state variable
    private int state = Constants.STATE_INIT;

    private ResourceLoader resourceLoader = null;
    private WordingData wordingData = null;
    private String uiFlowClassName = null;

    /**
     * The thread is started in the constructor, so every controller owns one running looper thread
     * from creation.
     */
    private HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName() + ":Handler", Process.THREAD_PRIORITY_AUDIO);
    private Handler handler;

    public AdplayCentralController() {
        handlerThread.start();
        // The callback is this object, so every message sent through handler is processed by
        // handleMessage on handlerThread.
        handler = new Handler(handlerThread.getLooper(), this);
    }

    public void init(Context context, String user_id, String app_key) {
        // Cancels any pending expiry timer from an earlier ad. Without this, a stale timer could
        // fail the new cycle with ERR_EXPIRED.
        removeExpiredMessage();

        if (context == null) {
            AdLog.e(LOG_TAG, "Invalid init Context.");
            dispatchError("INIT", AdplayErrorCode.ERR_BAD_REQUEST);
            return;
        }

        // The ad id is fetched concurrently, so googleAdId may still be null at the setGoogleAdId
        // call below. The retriever pushes the value into initAnalytics when it arrives.
        Thread t = new Thread(new GoogleAdIdRetriever(context));
        t.start();

        this.context = context;
        this.commonResourceReady = false;

        // A repeated init releases the previous init analytics directly before replacing it.
        if (initAnalytics != null) {
            initAnalytics.release();
        }
        initAnalytics = createAnalytics(context, user_id, null);
        initAnalytics.setGoogleAdId(googleAdId);
        initAnalytics.sendStateEvent(context, "init");

        // This runs after initAnalytics exists so that rejections are recorded. A user id
        // containing a space is refused, just like a null one.
        if (user_id == null || app_key == null || user_id.contains(" ")) {
            AdLog.e(LOG_TAG, "Invalid init input.");
            initAnalytics.sendStateEvent(context, "init_bad_request");
            dispatchError("INIT", AdplayErrorCode.ERR_BAD_REQUEST);
            // Clearing userId and appKey makes isInitialized false, so later prepare and show
            // calls fail with ERR_NO_INIT. The release is posted rather than called directly, so
            // it runs on the handler thread after this method returns.
            userId = null;
            appKey = null;
            handler.sendMessage(handler.obtainMessage(Constants.MSG_RELEASE_INIT_ANALYTICS, initAnalytics));
            return;
        }

        if (Utils.isAndroidSupported() == false) {
            AdLog.e(LOG_TAG, "Your device is not supported.");
            initAnalytics.sendStateEvent(context, "init_os_not_support");
            dispatchError("INIT", AdplayErrorCode.ERR_OS_NOT_SUPPORT);
            userId = null;
            appKey = null;
            handler.sendMessage(handler.obtainMessage(Constants.MSG_RELEASE_INIT_ANALYTICS, initAnalytics));
            return;
        }

        int subStrIdx;
        // The user id is cut at the first suffix found. For example, "abc_vm5dev_vm5mock" gives
        // userId "abc" with both flags true, "abc_vm5mock" gives mock only, and any text after the
        // suffix is dropped as well.
        subStrIdx = user_id.indexOf(DEV_MOCK_SUFFIX);
        if (subStrIdx != -1) {
            userId = user_id.substring(0, subStrIdx);
            engineeringMode = true;
            mockMode = true;
        } else {
            subStrIdx = user_id.indexOf(DEV_SUFFIX);
            if (subStrIdx != -1) {
                userId = user_id.substring(0, subStrIdx);
                engineeringMode = true;
                mockMode = false;
            } else {
                subStrIdx = user_id.indexOf(MOCK_SUFFIX);
                if (subStrIdx != -1) {
                    userId = user_id.substring(0, subStrIdx);
                    engineeringMode = false;
                    mockMode = true;
                } else {
                    userId = user_id;
                    engineeringMode = false;
                    mockMode = false;
                }
            }
        }

        appKey = app_key;
        uniqueId = Utils.getUniqueId(context);

        // A fresh loader is created on each valid init and given handler, so it answers with
        // MSG_COMMON_RESOURCE_READY or MSG_COMMON_RESOURCE_ERROR.
        resourceLoader = new ResourceLoader(context, handler);
        resourceLoader.loadCommonResources();

        AdLog.i(LOG_TAG, "Init valid");
    }

    /**
     * Returns 0 once the request thread starts. Otherwise it returns the code of the first failed
     * check, in order: -1 null context, -2 null ad id, -3 not initialised, -4 preparing, -5
     * showing, -6 no network, -7 slow network, -8 common resources not ready. Each failure also
     * reaches the listener.
     */
    public int prepare(final String ad_id) {
        removeExpiredMessage();

        if (context == null) {
            AdLog.e(LOG_TAG, "prepare with null context.");
            dispatchError(ad_id, AdplayErrorCode.ERR_BAD_REQUEST);
            return -1;
        }

        // Created before the checks so rejections are recorded. It becomes adAnalytics only when
        // every check passes.
        Analytics analytics = createAnalytics(context, userId, ad_id);
        analytics.setGoogleAdId(googleAdId);
        analytics.sendStateEvent(context, "prepare");

        if (ad_id == null) {
            analytics.sendStateEvent(context, "prepare_bad_adid");
            dispatchError(ad_id, AdplayErrorCode.ERR_BAD_REQUEST);
            return -2;
        } else if (!isInitialized()) {
            analytics.sendStateEvent(context, "prepare_init_invalid");
            dispatchError(ad_id, AdplayErrorCode.ERR_NO_INIT);
            return -3;
        } else if (getState() == Constants.STATE_PREPARING) {
            analytics.sendStateEvent(context, "prepare_under_preparing");
            dispatchError(ad_id, AdplayErrorCode.ERR_UNDER_PREPARING);
            return -4;
        } else if (getState() == Constants.STATE_SHOW) {
            analytics.sendStateEvent(context, "prepare_under_showing");
            dispatchError(ad_id, AdplayErrorCode.ERR_UNDER_SHOWING);
            return -5;
        } else if (Utils.isNetworkAvailable(context) == false) {
            AdLog.e(LOG_TAG, "You did not connect to network.");
            analytics.sendStateEvent(context, "prepare_no_network");
            dispatchError(ad_id, AdplayErrorCode.ERR_NETWORK_ERROR);
            return -6;
        } else if (Utils.isFastNetwork(context) == false) {
            AdLog.e(LOG_TAG, "Your network is not good enough.");
            analytics.sendStateEvent(context, "prepare_badnet");
            dispatchError(ad_id, AdplayErrorCode.ERR_NETWORK_ERROR);
            return -7;
        } else if (commonResourceReady == false) {
            AdLog.e(LOG_TAG, "Common resource is not ready yet.");
            analytics.sendStateEvent(context, "prepare_common_resource_failed");
            dispatchError(ad_id, AdplayErrorCode.ERR_DOWNLOAD_ERROR);
            return -8;
        }

        // The state is set before the thread starts, so a second prepare arriving meanwhile
        // returns -4.
        adId = ad_id;
        setState(Constants.STATE_PREPARING);
        adAnalytics = analytics;
        AdLog.i(LOG_TAG, "Prepare valid");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                adAnalytics.sendStateEvent(context, "ad_request");

                AdplayRequestClient.request(mockMode, context, userId, appKey, adId, uniqueId, adAnalytics.getSessionId(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        AdLog.d(LOG_TAG, "AdplayRequestClient request success: " + response.toString());
                        // The raw JSON is wrapped in AdplayResponse, and handleAdResponse decides
                        // whether it is usable.
                        adResponse = new AdplayResponse(response);
                        handleAdResponse();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AdLog.e(LOG_TAG, "AdplayRequestClient request failed: " + statusCode);

                        adAnalytics.sendStateEvent(context, "prepare_server_error", Constants.ERR_NULL_RESPONSE);
                        dispatchError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
                        resetInitState();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        AdLog.e(LOG_TAG, "AdplayRequestClient request failed: " + statusCode + ": " + errorResponse);

                        // The message stays ERR_NULL_RESPONSE when the body is null or has no
                        // "message" field; the JSONException is ignored, so the result falls to
                        // ERR_SERVER_ERROR. For example, {"message":"this ad is expired"} maps to
                        // ERR_BAD_REQUEST.
                        String message = Constants.ERR_NULL_RESPONSE;
                        if (errorResponse == null) {
                            adAnalytics.sendStateEvent(context, "prepare_server_error", Constants.ERR_NULL_RESPONSE);
                        } else {
                            try {
                                message = errorResponse.getString("message");
                            } catch (JSONException e) { }
                            adAnalytics.sendStateEvent(context, "prepare_server_error", message);
                        }

                        if (message.equals(Constants.ERR_NO_VM)) {
                            dispatchError(adId, AdplayErrorCode.ERR_NO_VM);
                        } else if (message.equals(Constants.ERR_AD_EXPIRED) ||
                                   message.equals(Constants.ERR_INVALID_SIGN) ||
                                   message.equals(Constants.ERR_INVALID_UID) ||
                                   message.equals(Constants.ERR_NO_AD)) {
                            dispatchError(adId, AdplayErrorCode.ERR_BAD_REQUEST);
                        } else {
                            dispatchError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
                        }
                        // Returning to INIT lets the app call prepare again. It also posts the
                        // release of this cycle's analytics.
                        resetInitState();
                    }
                });
            }
        });
        t.start();

        return 0;
    }

    /**
     * Returns 0 after starting AdplayActivity. Otherwise it returns the code of the first failed
     * check: -1 null context, -3 not initialised, -4 showing, -5 not ready, -6 no network, -7 slow
     * network.
     */
    public int show() {
        removeExpiredMessage();

        if (context == null) {
            AdLog.e(LOG_TAG, "show with null context.");
            dispatchError("SHOW", AdplayErrorCode.ERR_BAD_REQUEST);
            return -1;
        }

        // adAnalytics is null after a reset has released it, so a fresh instance is created to
        // keep show events recorded.
        if (adAnalytics == null) {
            AdLog.e(LOG_TAG, "show with null mAnalytics.");
            adAnalytics = createAnalytics(context, userId, adId);
            adAnalytics.setGoogleAdId(googleAdId);
        }
        adAnalytics.sendStateEvent(context, "show");

        if (!isInitialized()) {
            AdLog.e(LOG_TAG, "show without initialization");
            adAnalytics.sendStateEvent(context, "show_init_invalid");
            dispatchError(adId, AdplayErrorCode.ERR_NO_INIT);
            return -3;
        } else if (getState() == Constants.STATE_SHOW) {
            AdLog.e(LOG_TAG, "call show under showing");
            adAnalytics.sendStateEvent(context, "show_under_showing");
            dispatchError(adId, AdplayErrorCode.ERR_UNDER_SHOWING);
            return -4;
        } else if (!isReady()) {
            AdLog.e(LOG_TAG, "Ad is not ready yet");
            adAnalytics.sendStateEvent(context, "show_not_ready");
            dispatchError(adId, AdplayErrorCode.ERR_NOT_READY);
            return -5;
        } else if (Utils.isNetworkAvailable(context) == false) {
            AdLog.e(LOG_TAG, "You did not connect to network.");
            adAnalytics.sendStateEvent(context, "show_no_network");
            dispatchError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
            return -6;
        } else if (Utils.isFastNetwork(context) == false) {
            AdLog.e(LOG_TAG, "Your network is not good enough.");
            adAnalytics.sendStateEvent(context, "show_badnet");
            dispatchError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
            return -7;
        }

        // SHOW is set before the activity starts and lasts until closeAd or errorAd resets the
        // state.
        setState(Constants.STATE_SHOW);

        Intent intent = new Intent(context, AdplayActivity.class);
        intent.putExtra(Constants.ADPLAY_SDK_VERSION, Constants.ADPLAY_SDK_VERSION);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. From an
        // Activity, SINGLE_TOP reuses an AdplayActivity already at the top of the stack.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);

        return 0;
    }

    public String getSavedGoogleAdId() {
        return googleAdId;
    }

    /**
     * A null argument is ignored and the earlier preference is kept. The value takes effect only
     * when the next ad response is resolved.
     */
    public void setLanguage(String preferredLanguage) {
        if (preferredLanguage == null) {
            AdLog.e(LOG_TAG, "setLanguage null input");
            return;
        }

        this.preferredLanguage = preferredLanguage;
    }

    /**
     * Stays null until an ad response has been accepted by handleAdResponse.
     */
    public String getLanguage() {
        return language;
    }

    public void setListener(AdplayListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return getState() == Constants.STATE_READY;
    }

    /**
     * Called from the ad UI when it fails. It reports to the listener and returns the state to
     * INIT.
     */
    public void errorAd(AdplayErrorCode errorCode) {
        dispatchError(adId, errorCode);
        resetInitState();
    }

    /**
     * Every call resets to INIT, even for an unrecognised close type, which is only logged.
     */
    public void closeAd(int closeType) {
        if (listener != null) {
            if (closeType == Constants.CLOSE_TYPE_TOSTORE) {
                listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_TOSTORE);
            } else if (closeType == Constants.CLOSE_TYPE_UNKNOWN) {
                listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_SYSTEM_LEAVE);
            } else if (closeType == Constants.CLOSE_TYPE_BACKKEY) {
                listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_SYSTEM_BACKKEY);
            } else if (closeType == Constants.CLOSE_TYPE_BUTTON) {
                listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_BUTTON);
            } else if (closeType == Constants.CLOSE_TYPE_TRIAL_END) {
                listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_TRIAL_END);
            } else {
                AdLog.e(LOG_TAG, "Should not enter here: close type = " + closeType);
            }
        }

        resetInitState();
    }

    /**
     * shownAd and finishAd only notify the listener and leave the state unchanged.
     */
    public void shownAd() {
        if (listener != null) {
            listener.onAdplayShown(adId);
        }
    }

    public void finishAd() {
        if (listener != null) {
            listener.onAdplayFinished(adId);
        }
    }

    public void setUiFlowClassName(String name) {
        uiFlowClassName = name;
    }

    public String getUiFlowClassName() {
        return uiFlowClassName;
    }

    public AdplayResponse getAdResponse() {
        return adResponse;
    }

    public boolean isEngineeringMode() {
        return engineeringMode;
    }

    public boolean isMockMode() {
        return mockMode;
    }

    public ResourceManager getResourceManager() {
        return resourceLoader.getResourceManager();
    }

    public Analytics getAnalytics() {
        return adAnalytics;
    }

    public WordingData getWordingData() {
        return wordingData;
    }

    private int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * A null or invalid response is reported as a server error and the state resets. Otherwise it
     * picks the language, tags analytics with the APK and campaign ids, and passes the available
     * asset URLs to the loader, which answers with MSG_AD_RESOURCE_READY or MSG_AD_RESOURCE_ERROR.
     */
    private void handleAdResponse() {
        if (adResponse == null) {
            AdLog.e(LOG_TAG, "onAdReceived: null response");

            adAnalytics.sendStateEvent(context, "prepare_server_error", Constants.ERR_NULL_RESPONSE);
            dispatchError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
            resetInitState();
            return;
        } else if (adResponse.isValid() == false) {
            AdLog.e(LOG_TAG, "onAdReceived: invalid mResponse. ");

            adAnalytics.sendStateEvent(context, "prepare_server_error", Constants.ERR_INVALID_RESPONSE);
            dispatchError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
            resetInitState();
            return;
        }

        adAnalytics.sendStateEvent(context, "ad_response");

        language = resolveLanguage(preferredLanguage, adResponse.getLang());
        adAnalytics.setApkId(adResponse.getApkId());
        adAnalytics.setCampaignId(adResponse.getCampaignId());

        String backgroundUrl = adResponse.getBackgroundUrl();
        String iconUrl = adResponse.getIconUrl();
        String tutorialUrl = adResponse.getTutorialUrl();

        // Missing URLs are left out. A response with only an icon URL yields a one-entry map keyed
        // by APK_ICON_RESOURCE_ID.
        HashMap<Integer, String> dynamicResources = new HashMap<Integer, String>();
        if (backgroundUrl != null) {
            dynamicResources.put(ResourceManager.APK_BG_RESOURCE_ID, backgroundUrl);
        }
        if (iconUrl != null) {
            dynamicResources.put(ResourceManager.APK_ICON_RESOURCE_ID, iconUrl);
        }
        if (tutorialUrl != null) {
            dynamicResources.put(ResourceManager.APK_TUTORIAL_RESOURCE_ID, tutorialUrl);
        }

        resourceLoader.loadAdResources(dynamicResources);
    }

    private void failAd(AdplayErrorCode errCode) {
        dispatchError(adId, errCode);
        resetInitState();
        return;
    }

    private void onAdResourcesReady() {
        // The tolerance is in seconds and is converted to milliseconds, so 300 schedules
        // MSG_AD_EXPIRED after 300000 ms. The next init, prepare or show cancels the timer.
        int expiredTolerance = adResponse.getExpiredTolerance();
        handler.sendEmptyMessageDelayed(Constants.MSG_AD_EXPIRED, expiredTolerance * 1000);
        AdLog.d(LOG_TAG, "onAdReady: schedule ad expired time = " + expiredTolerance);

        adAnalytics.sendStateEvent(context, "prepare_ready");
        setState(Constants.STATE_READY);

        if (listener != null) {
            listener.onAdplayReady(adId);
        }
    }

    private boolean isInitialized() {
        return context != null && userId != null && appKey != null;
    }

    /**
     * With no listener set, errors are only logged, never delivered.
     */
    private void dispatchError(String adId, AdplayErrorCode errorCode) {
        if (listener != null) {
            listener.onAdplayError(adId, errorCode);
        }
    }

    private Analytics createAnalytics(Context context, String uid, String adId) {
        return createAnalytics(context, uid, adId, null);
    }

    private Analytics createAnalytics(Context context, String uid, String adId, String campaignId) {
        return new Analytics(context, uid, null, adId, campaignId, null);
    }

    /**
     * Each language is passed through WordingData.transLanguage and checked against the list read
     * from the wording file. The preferred language wins if supported, then the system language if
     * supported, and otherwise the server's language is used without checking. For example, an
     * unsupported preference with a supported system "en" yields "en".
     */
    private String resolveLanguage(String preferredLanguage, String serverLanguage) {
        String pref_lang = WordingData.transLanguage(preferredLanguage);
        String serv_lang = WordingData.transLanguage(serverLanguage);
        String sys_lang = WordingData.transLanguage(Utils.getSystemLanguage());
        ArrayList<String> support_list = WordingData.getSupportedLanguage(resourceLoader.getResourceManager().getFilePath(ResourceManager.ADPLAY_WORDING));
        AdLog.d(LOG_TAG, "support_list = " + support_list.toString());

        String selected_lang = pref_lang;
        if (selected_lang == null || !WordingData.isSupportedLanguage(selected_lang, support_list)) {
            if (sys_lang != null && WordingData.isSupportedLanguage(sys_lang, support_list)) {
                selected_lang = sys_lang;
            } else {
                selected_lang = serv_lang;
            }
        }

        return selected_lang;
    }

    /**
     * The release message carries the current instance. If a new prepare installs another
     * adAnalytics before the message runs, the identity check in handleMessage keeps the new one.
     */
    private void resetInitState() {
        AdLog.d(LOG_TAG, "resetInitState");

        setState(Constants.STATE_INIT);
        handler.sendMessage(handler.obtainMessage(Constants.MSG_RELEASE_ANALYTICS, adAnalytics));
    }

    /**
     * removeMessages does nothing when no timer is queued; hasMessages only controls the log line.
     */
    private void removeExpiredMessage() {
        if (handler.hasMessages(Constants.MSG_AD_EXPIRED)) {
            AdLog.d(LOG_TAG, "removeQueuingExpiredMessage");
        }
        handler.removeMessages(Constants.MSG_AD_EXPIRED);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case Constants.MSG_COMMON_RESOURCE_READY: {
                    AdLog.d(LOG_TAG, "MSG_COMMON_RESOURCE_READY is received");
                    commonResourceReady = true;
                    // Wording data can only be built here, once the wording file is on disk.
                    wordingData = new WordingData(getResourceManager().getFilePath(ResourceManager.ADPLAY_WORDING));
                    initAnalytics.sendStateEvent(context, "init_ready");
                    handler.sendMessage(handler.obtainMessage(Constants.MSG_RELEASE_INIT_ANALYTICS, initAnalytics));
                    AdLog.i(LOG_TAG, "Initialized");
                    return true;
                }
                // commonResourceReady stays false, so every prepare returns -8 until init
                // succeeds.
                case Constants.MSG_COMMON_RESOURCE_ERROR: {
                    AdLog.d(LOG_TAG, "MSG_COMMON_RESOURCE_ERROR is received");
                    dispatchError("INIT", AdplayErrorCode.ERR_DOWNLOAD_ERROR);
                    return true;
                }
                case Constants.MSG_AD_RESOURCE_READY: {
                    AdLog.d(LOG_TAG, "MSG_AD_RESOURCE_READY is received");
                    onAdResourcesReady();
                    return true;
                }
                case Constants.MSG_AD_RESOURCE_ERROR: {
                    AdLog.d(LOG_TAG, "MSG_AD_RESOURCE_ERROR is received");
                    adAnalytics.sendStateEvent(context, "prepare_ad_resource_failed");
                    failAd(AdplayErrorCode.ERR_DOWNLOAD_ERROR);
                    return true;
                }
                case Constants.MSG_RELEASE_INIT_ANALYTICS: {
                    // The identity check ignores a stale message whose instance has already been
                    // replaced by a newer init.
                    if (initAnalytics != null && initAnalytics == msg.obj) {
                        initAnalytics.release();
                        initAnalytics = null;
                    }
                    return true;
                }
                case Constants.MSG_RELEASE_ANALYTICS: {
                    if (adAnalytics != null && adAnalytics == msg.obj) {
                        adAnalytics.release();
                        adAnalytics = null;
                    }
                    return true;
                }
                case Constants.MSG_AD_EXPIRED: {
                    AdLog.d(LOG_TAG, "MSG_AD_EXPIRED is received");
                    // This fires only if no init, prepare or show ran since the timer was set. It
                    // then fails the ad and returns the state to INIT.
                    adAnalytics.sendStateEvent(context, "expired");
                    failAd(AdplayErrorCode.ERR_EXPIRED);
                    return true;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "handleMessage exception: " + e);
            // only known messages can fail, so they still count as handled
            return true;
        }
        return false;
    }

    /**
     * Runs on its own thread. It keeps the application context rather than the caller's context.
     */
    private class GoogleAdIdRetriever implements Runnable {
        private Context appContext;

        public GoogleAdIdRetriever(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            googleAdId = Utils.getGoogleAdId(appContext);
            AdLog.d(LOG_TAG, "retrieveGoogleAdId = " + googleAdId);
            // initAnalytics is read once into a local, so the null check and the call see the same
            // object even if the handler thread clears the field in between.
            Analytics analytics = initAnalytics;
            if (analytics != null) {
                analytics.setGoogleAdId(googleAdId);
            }
        }
    }
}
