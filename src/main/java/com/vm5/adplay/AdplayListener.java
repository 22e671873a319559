package com.vm5.adplay;

/**
 * Callbacks about one ad. Every method receives the same ID that was given to
 * AdplayManager#prepare, so one listener can tell ads apart.
 */
public interface AdplayListener {

    /**
     * It's ready to show the ad. Then, you can call {@link AdplayManager#show()} to show
     * the ad.
     *
     * @param adId
     *            The same Ad identify you have called {@link AdplayManager#prepare(String)}
     */
    public abstract void onAdplayReady(String adId);

    /**
     * The ad is shown.
     *
     * @param adId
     *            The same Ad identify you have called {@link AdplayManager#prepare(String)}
     */
    public abstract void onAdplayShown(String adId);

    /**
     * The ad is closed.
     *
     * @param adId
     *            The same Ad identify you have called {@link AdplayManager#prepare(String)}
     * @param code
     *            The close reason
     */
    public abstract void onAdplayClosed(String adId, AdplayCloseCode code);

    /**
     * The ad trial is finished.
     *
     * @param adId
     *            The same Ad identify you have called {@link AdplayManager#prepare(String)}
     */
    public abstract void onAdplayFinished(String adId);

    /**
     * An error occurs. Please refer to {@link AdplayErrorCode}
     *
     * @param adId
     *            The same Ad identify you have called {@link AdplayManager#prepare(String)}
     * @param errCode
     *            The error code
     */
    public abstract void onAdplayError(String adId, AdplayErrorCode errCode);
}
