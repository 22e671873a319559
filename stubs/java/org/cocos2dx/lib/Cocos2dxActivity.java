/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity: an Activity whose content is a FrameLayout.
 * It loads the game's native library (stubs/native/game.c stands in for the C++ game) and draws nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;
	private static FrameLayout sFrameLayout = null;

	static {
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		sFrameLayout = new FrameLayout(this);
		setContentView(sFrameLayout);
	}

	public static Cocos2dxActivity getActivity() {
		return sContext;
	}

	public static FrameLayout getCocos2dxActivityFrameLayout() {
		return sFrameLayout;
	}
}
