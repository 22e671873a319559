package com.vm5.adplay;

import android.content.Context;

import com.vm5.adplay.core.AdplayCentralController;

/**
 * Entry point of the SDK, wrapping the {@link AdplayCentralController} instance.
 */
public class AdplayManager {

    /**
     * Singleton instance
     */
    private volatile static AdplayManager instance;

    /**
     * Each manager builds its own controller. Through getInstance there is one manager, so every
     * SDK call and AdplayActivity share one controller.
     */
    private AdplayCentralController centralController = null;

    protected AdplayManager() {
        centralController = new AdplayCentralController();
    }

    /**
     * Get singleton instance
     *
     * @return The singleton instance
     */
    public static AdplayManager getInstance() {
        // Double-checked locking. It holds only because instance is volatile, which keeps other
        // threads from seeing a partly built manager.
        if (instance == null) {
            synchronized (AdplayManager.class) {
                if (instance == null) {
                    instance = new AdplayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize with game UID and AppKey.
     *
     * @param context
     *            The Context used for some initializing work
     * @param gameId
     *            The game UID
     * @param appkey
     *            The key for verification
     */
    public void init(Context context, String gameId, String appkey) {
        centralController.init(context, gameId, appkey);
    }

    public boolean isReady() {
        return centralController.isReady();
    }

    /**
     * Prepare an ad.
     *
     * @param adId
     *            Ad identifier.
     */
    public int prepare(String adId) {
        // The int result is passed through from the controller unchanged.
        return centralController.prepare(adId);
    }

    /**
     * Show ad. Check {@link AdplayListener#onAdplayReady(String)} first.
     */
    public int show() {
        return centralController.show();
    }

    /**
     * Set Language for server side.
     *
     * @param language
     *            Language, like "en", "ja", etc.
     */
    public void setLanguage(String language) {
        centralController.setLanguage(language);
    }

    /**
     * Set the callback object implementing {@link AdplayListener}
     *
     * @param listener
     *            The callback object
     */
    public void setListener(AdplayListener listener) {
        centralController.setListener(listener);
    }

    /**
     * This is an internal usage method. For {@link AdplayActivity} to get inner
     * {@link AdplayCentralController}
     *
     * @param className
     * @param obj
     * @return {@link AdplayCentralController} instance
     */
    public Object getObject(String className, Object obj) {
        // Returns the controller only for this class name with an AdplayActivity caller, and null
        // otherwise. A null className throws NullPointerException.
        if (className.equals(AdplayCentralController.class.getName())
                && obj instanceof AdplayActivity) {
            return centralController;
        } else {
            return null;
        }
    }
}
