/* Stand-in for the InMobi SDK's initialisation (called members only). */
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
	public static void initialize(Activity activity, String appId) {
	}
}
