/*
 * Stand-in for the AMoAd SDK's banner view: draws nothing; it answers on its own once its callback is set,
 * with an empty ad unless a test or a start sets hasAd.
 */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AMoAdView extends View {

	public static boolean hasAd = false;

	public AMoAdView(Context context) {
		super(context);
	}

	public void setSid(String sid) {
	}

	public void setCallback(final AdCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasAd) callback.didReceiveAd();
				else callback.didReceiveEmptyAd();
			}
		});
	}
}
