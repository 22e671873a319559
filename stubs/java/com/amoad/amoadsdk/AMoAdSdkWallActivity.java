/* Stand-in for the AMoAd SDK's app wall: an empty Activity. */
package com.amoad.amoadsdk;

import android.app.Activity;

public class AMoAdSdkWallActivity extends Activity {
}
