/* Stand-in for the Adlantis SDK's banner view: an empty view that fetches nothing. */
package jp.adlantis.android;

import android.content.Context;
import android.view.View;

public class AdlantisView extends View {

	public AdlantisView(Context context) {
		super(context);
	}

	public void setAdFetchInterval(long interval) {
	}

	public void setPublisherID(String publisherId) {
	}
}
