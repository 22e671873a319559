/*
 * Tells the app that a banner loaded or failed; MaAdView passes itself as the argument.
 */
package jp.maru.android.maad;

public interface MaAdListener {
    void onReceiveMaAd(MaAdView view);
    void onFailedToReceiveMaAd(MaAdView view);
}
