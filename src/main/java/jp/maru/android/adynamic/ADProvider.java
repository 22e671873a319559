/*
 * Contract for an ad source that reports requested ads to a listener.
 */
package jp.maru.android.adynamic;

public interface ADProvider {
	void setADProviderListener(ADProviderListener listener);
	void requestAD();
	boolean retryOnFailedRequest();
	void shutdown();
}
