/*
 * Wraps an AdlantisView in a LinearLayout as an ADProvider. requestAD reports the wrapper as
 * received at once, without waiting for any ad, so the listener must be set first.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import jp.adlantis.android.AdlantisView;
import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

public class AdLantis implements ADProvider {
	private AdlantisView _adView;
	private LinearLayout _wrapView;

	/**
	 * Refresh period handed to the view: 60,000 ms.
	 */
	private static final long FETCH_INTERVAL = 60 * 1000L;
	private ADProviderListener _listener;

	public AdLantis(Activity activity, String pubid) {
		_adView = new AdlantisView(activity);
		_adView.setAdFetchInterval(FETCH_INTERVAL);
		_adView.setPublisherID(pubid);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height is 50 scaled pixels, so a scaledDensity of 2.0 gives 100 px; the cast drops any
		// fraction.
		int heightPixels = (int) (50 * dm.scaledDensity);
		_wrapView = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, heightPixels, 1);
		_wrapView.addView(_adView, params);
	}

	@Override
	public void setADProviderListener(ADProviderListener listener) {
		_listener = listener;
	}

	@Override
	public void requestAD() {
		// Throws NullPointerException if setADProviderListener has not been called yet.
		_listener.onReceiveAD(this, _wrapView);
	}

	@Override
	public boolean retryOnFailedRequest() {
		return false;
	}

	@Override
	public void shutdown() {
	}

}
