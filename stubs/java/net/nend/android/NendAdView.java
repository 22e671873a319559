/*
 * Stand-in for the nend SDK's banner view: draws nothing; each loadAd answers "no ad"
 * through the listener unless a test or a start sets hasAd.
 */
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NendAdView extends View {

	public static boolean hasAd = false;

	private NendAdListener _listener;

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
	}

	public void setListener(NendAdListener listener) {
		_listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_listener == null) return;
				if (hasAd) _listener.onReceiveAd(NendAdView.this);
				else _listener.onFailedToReceiveAd(NendAdView.this);
			}
		});
	}
}
