/*
 * Wraps an InMobi 320x50 banner as an ADProvider that asks for a retry on failure. The constructor
 * initializes the SDK with the publisher id before it creates the banner. setADProviderListener
 * passes only the request success and failure callbacks to the listener, and requestAD starts a
 * load whose outcome arrives there.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;

import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

public class InMobi implements ADProvider {
	/**
	 * Package-private; this same banner is passed to the listener on success.
	 */
	IMBanner _adView;

	public InMobi(Activity activity, String publisherId) {
		// Fully qualified because this class's own name shadows the SDK's InMobi class.
		com.inmobi.commons.InMobi.initialize(activity, publisherId);
		int placementId = IMBanner.INMOBI_AD_UNIT_320X50;
		_adView = new IMBanner(activity, publisherId, placementId);
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		_adView.setIMBannerListener(new IMBannerListener() {

			@Override
			public void onShowBannerScreen(IMBanner arg0) {
				// Do nothing
			}

			@Override
			public void onLeaveApplication(IMBanner arg0) {
				// Do nothing
			}

			@Override
			public void onDismissBannerScreen(IMBanner arg0) {
				// Do nothing
			}

			@Override
			public void onBannerRequestSucceeded(IMBanner arg0) {
				listener.onReceiveAD(InMobi.this, _adView);
			}

			@Override
			public void onBannerRequestFailed(IMBanner arg0, IMErrorCode arg1) {
				listener.onFailedToReceiveAD(InMobi.this);
			}

			@Override
			public void onBannerInteraction(IMBanner arg0,
					Map<String, String> arg1) {
				// Do nothing
			}
		});		
	}

	@Override
	public void requestAD() {
		_adView.loadBanner();
	}

	@Override
	public boolean retryOnFailedRequest() {
		return true;
	}

	@Override
	public void shutdown() {
		// Not Needed
	}

}
