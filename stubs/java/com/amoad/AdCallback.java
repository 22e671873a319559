/* Stand-in for the AMoAd SDK's AdCallback (called members only). */
package com.amoad;

public interface AdCallback {
	void didReceiveAd();
	void didReceiveEmptyAd();
	void didFailToReceiveAdWithError();
}
