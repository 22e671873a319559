/* Stand-in for the nend SDK's listener (called members only). */
package net.nend.android;

public interface NendAdListener {
	void onReceiveAd(NendAdView adView);
	void onFailedToReceiveAd(NendAdView adView);
	void onClick(NendAdView adView);
	void onDismissScreen(NendAdView adView);
}
