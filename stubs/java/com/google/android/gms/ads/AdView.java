/*
 * Stand-in for Google Mobile Ads' banner view: draws nothing; each loadAd answers "no fill"
 * through the listener unless a test or a start sets hasAd.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public static boolean hasAd = false;

	private AdListener _listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String unitId) {
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_listener == null) return;
				if (hasAd) _listener.onAdLoaded();
				else _listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void destroy() {
		_listener = null;
	}
}
