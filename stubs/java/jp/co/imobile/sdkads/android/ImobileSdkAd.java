/*
 * Stand-in for the i-mobile SDK: showAd answers each spot's listener with "not delivered"
 * unless a test or a start sets hasAd; it puts nothing into the view.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class ImobileSdkAd {

	public static boolean hasAd = false;

	private static final Map<String, ImobileSdkAdListener> _listeners = new HashMap<String, ImobileSdkAdListener>();

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		_listeners.put(spotId, listener);
	}

	public static void start(String spotId) {
	}

	public static void showAd(Activity activity, final String spotId, ViewGroup view) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ImobileSdkAdListener listener = _listeners.get(spotId);
				if (listener == null) return;
				if (hasAd) listener.onAdShowCompleted();
				else listener.onFailed(FailNotificationReason.NOT_DELIVERY_AD);
			}
		});
	}

	public static void activityDestory() {
		_listeners.clear();
	}
}
