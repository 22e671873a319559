/*
 * Stand-in for the InMobi SDK's banner view: draws nothing; each loadBanner answers "no fill"
 * through the listener unless a test or a start sets hasAd.
 */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMBanner extends View {

	public static final int INMOBI_AD_UNIT_320X50 = 15;
	public static boolean hasAd = false;

	private IMBannerListener _listener;

	public IMBanner(Activity activity, String appId, int adSize) {
		super(activity);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		_listener = listener;
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_listener == null) return;
				if (hasAd) _listener.onBannerRequestSucceeded(IMBanner.this);
				else _listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
			}
		});
	}
}
