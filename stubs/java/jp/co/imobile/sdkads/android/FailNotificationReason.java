/* Stand-in for the i-mobile SDK's failure reasons (the one the stand-in gives). */
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
	NOT_DELIVERY_AD
}
