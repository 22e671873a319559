/* Stand-in for Google Play services' AdvertisingIdClient: one random advertising id for the process, tracking allowed. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	/**
	 * This answers on any thread, including the main thread, unlike Play services, which throws
	 * IllegalStateException on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static final class Info {
		public String getId() {
			return ID;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
