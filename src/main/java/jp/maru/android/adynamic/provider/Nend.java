/*
 * Wraps a NendAdView as an ADProvider. requestAD calls loadAd, and only the receive and failure
 * callbacks reach the listener; click and dismiss are ignored.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;

import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

public class Nend implements ADProvider {

	private NendAdView _adView;

	public Nend(Activity activity, String apiKey, String spotId) {
		// spotId arrives as a string and must be a decimal number, or the constructor throws
		// NumberFormatException.
		_adView = new NendAdView(activity, Integer.parseInt(spotId), apiKey);
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		_adView.setListener(new NendAdListener() {
			@Override
			public void onReceiveAd(NendAdView adView) {
				// Passes on the view given by the callback rather than the _adView field.
				listener.onReceiveAD(Nend.this, adView);
			}

			@Override
			public void onFailedToReceiveAd(NendAdView adView) {
				listener.onFailedToReceiveAD(Nend.this);
			}

			@Override
			public void onClick(NendAdView adView) {
				// Do nothing
			}

			@Override
			public void onDismissScreen(NendAdView adView) {
				// Do nothing
			}
		});
	}

	@Override
	public void requestAD() {
		_adView.loadAd();
	}

	@Override
	public boolean retryOnFailedRequest() {
		return false;
	}

	@Override
	public void shutdown() {
		// Not Needed
	}

}
