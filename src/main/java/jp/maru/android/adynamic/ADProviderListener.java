/*
 * Callbacks by which a provider delivers an ad view or reports failure.
 */
package jp.maru.android.adynamic;

import android.view.View;

public interface ADProviderListener {
	void onReceiveAD(ADProvider provider, View view);
	void onFailedToReceiveAD(ADProvider provider);
}
