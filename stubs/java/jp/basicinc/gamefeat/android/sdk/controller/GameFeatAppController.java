/* Stand-in for the GameFeat SDK: show opens a plain dialog in place of the offer wall. */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.AlertDialog;
import android.content.Context;

public class GameFeatAppController {

	public void activateGF(Context context, boolean isOptional, boolean isIcon, boolean isPopup) {
	}

	public void show(Context context) {
		new AlertDialog.Builder(context).setTitle("GameFeat").show();
	}
}
