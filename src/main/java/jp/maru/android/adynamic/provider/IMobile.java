/*
 * Adapts the i-mobile inline spot SDK to ADProvider. The constructor registers the spot and builds
 * an empty FrameLayout. requestAD starts the spot and shows it into that layout. The listener
 * hears of success only when the SDK reports the ad as shown, and it receives the layout rather
 * than an ad view. Callbacks are tied to the spot id through static SDK calls.
 */
package jp.maru.android.adynamic.provider;

import android.app.Activity;
import android.widget.FrameLayout;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.maru.android.adynamic.ADProvider;
import jp.maru.android.adynamic.ADProviderListener;

public class IMobile implements ADProvider {

	private FrameLayout _wrapView;
	private Activity _activity;
	private String _spotId;

	public IMobile(Activity activity, String pubId, String publisherName,
			String spotId) {
		_spotId = spotId;
		_activity = activity;

		// Activity及び各種IDを登録
		ImobileSdkAd.registerSpotInline(activity, pubId, publisherName, spotId);

		// 広告を表示するためのビューを作成
		_wrapView = new FrameLayout(activity);
		_wrapView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setADProviderListener(final ADProviderListener listener) {
		ImobileSdkAd.setImobileSdkAdListener(_spotId,
				new ImobileSdkAdListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onAdReadyCompleted() {
						// Do nothing
					}

					@Override
					public void onAdShowCompleted() {

						// Success is signalled here rather than in onAdReadyCompleted, so the
						// listener gets the layout only once it holds a shown ad.
						listener.onReceiveAD(IMobile.this, _wrapView);

					}

					@Override
					public void onAdCliclkCompleted() {
						// Do nothing
					}

					@Override
					public void onAdCloseCompleted() {
						// Do nothing
					}

					@Override
					public void onFailed(FailNotificationReason errorCode) {
						listener.onFailedToReceiveAD(IMobile.this);
					}
				});
	}

	@Override
	public void requestAD() {
		// Starts the spot before showing it into _wrapView, the same view that onAdShowCompleted
		// hands to the listener.
		ImobileSdkAd.start(_spotId);
		ImobileSdkAd.showAd(_activity, _spotId, _wrapView);
	}

	@Override
	public boolean retryOnFailedRequest() {
		return false;
	}

	@Override
	public void shutdown() {
		ImobileSdkAd.activityDestory();
	}

}
