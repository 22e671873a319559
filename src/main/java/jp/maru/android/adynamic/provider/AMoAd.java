/*
 * Wraps an AMoAdView banner as an ADProvider. The constructor builds the view with its sid, and
 * setADProviderListener passes the view's callbacks on to the listener, handing the view itself
 * over on success.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;

import com.amoad.AMoAdView;
import com.amoad.AdCallback;

import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

public class AMoAd implements ADProvider {

	private AMoAdView _adView;
	
	public AMoAd(Activity activity, String sid) {
		_adView = new AMoAdView(activity);
		_adView.setSid(sid);
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		_adView.setCallback(new AdCallback() {
			
			@Override
			public void didReceiveEmptyAd() {
				listener.onFailedToReceiveAD(AMoAd.this);
			}
			
			@Override
			public void didReceiveAd() {
				listener.onReceiveAD(AMoAd.this, _adView);
			}
			
			@Override
			public void didFailToReceiveAdWithError() {
				listener.onFailedToReceiveAD(AMoAd.this);
			}
		});
	}

	/**
	 * No load is started here, so results arrive only through the callback set in
	 * setADProviderListener.
	 */
	@Override
	public void requestAD() {
		// Do nothing
	}

	@Override
	public boolean retryOnFailedRequest() {
		return false;
	}

	@Override
	public void shutdown() {
		// Do nothing
	}

}
