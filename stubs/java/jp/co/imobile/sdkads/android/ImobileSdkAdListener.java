/* Stand-in for the i-mobile SDK's listener (called members only). */
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
	@Deprecated
	public void onAdReadyCompleted() {
	}

	public void onAdShowCompleted() {
	}

	public void onAdCliclkCompleted() {
	}

	public void onAdCloseCompleted() {
	}

	public void onFailed(FailNotificationReason reason) {
	}
}
