/*
 * Wraps a Google Mobile Ads banner as an ADProvider that asks for a retry on failure. A static
 * field carries the view released by shutdown, and the next AdMob constructor destroys it, so at
 * most one retired view waits at a time.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

public class AdMob implements ADProvider {

	private Activity _activity;
	private AdView _adView;
	/**
	 * Shared across instances; only shutdown sets it, and the constructor clears it after destroy.
	 */
	private static AdView _oldAdView;

	public AdMob(Activity activity, String unitId) {
		if (_oldAdView != null) {
			_oldAdView.destroy();
			_oldAdView = null;
		}

		_activity = activity;

		_adView = new AdView(_activity);
		_adView.setAdUnitId(unitId);
		_adView.setAdSize(AdSize.BANNER);
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		_adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				listener.onReceiveAD(AdMob.this, _adView);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.onFailedToReceiveAD(AdMob.this);
			}

		});
	}

	@Override
	public void requestAD() {
		AdRequest adRequest = new AdRequest.Builder().build();
		_adView.loadAd(adRequest);
	}

	@Override
	public boolean retryOnFailedRequest() {
		return true;
	}

	@Override
	public void shutdown() {
		// Detaching the listener first keeps a late load result from reaching the caller after
		// shutdown.
		_adView.setAdListener(null);
		_oldAdView = _adView;
	}

}
