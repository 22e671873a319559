/*
 * Wraps a MaAdView as an ADProvider. The constructor sets its mid, requestAD triggers loadRequest,
 * the listener receives the view on success, and shutdown is passed through to the view.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;

import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;
import jp.maru.android.maad.MaAdListener;
import jp.maru.android.maad.MaAdView;

public class MaAd implements ADProvider {

	private MaAdView _adView;
	private Activity _activity;

	public MaAd(final Activity activity, String mid) {
		_activity = activity;
		_adView = new MaAdView(_activity);
		_adView.setMid(mid);
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		_adView.setMaAdListener(new MaAdListener() {
			@Override
			public void onReceiveMaAd(MaAdView view) {
				// Passes the held _adView, not the view argument of the callback.
				listener.onReceiveAD(MaAd.this, _adView);
			}

			@Override
			public void onFailedToReceiveMaAd(MaAdView view) {
				listener.onFailedToReceiveAD(MaAd.this);
			}
		});
	}

	@Override
	public void requestAD() {
		_adView.loadRequest();
	}

	@Override
	public boolean retryOnFailedRequest() {
		// No retry is requested after a failed load.
		return false;
	}

	@Override
	public void shutdown() {
		_adView.shutdown();
	}

}
