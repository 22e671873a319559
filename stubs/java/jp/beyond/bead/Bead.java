/*
 * Stand-in for the Bead SDK: requestAd fetches nothing; showAd shows a plain dialog whose finish button
 * calls the OnFinishClickListener (or closes the dialog when none is set); endAd takes it away.
 */
package jp.beyond.bead;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

public class Bead {

	public enum ContentsOrientation {
		Portrait, Landscape
	}

	private Dialog _dialog;
	private View.OnClickListener _finishListener;

	public static Bead createExitInstance(String sid, ContentsOrientation orientation) {
		return new Bead();
	}

	public static Bead createOptionalInstance(String sid, int interval, ContentsOrientation orientation) {
		return new Bead();
	}

	public void requestAd(Activity activity) {
	}

	public void setOnFinishClickListener(View.OnClickListener listener) {
		_finishListener = listener;
	}

	public void showAd(Activity activity) {
		endAd();
		Button finish = new Button(activity);
		finish.setText("Finish");
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_finishListener != null) _finishListener.onClick(v);
				else endAd();
			}
		});
		_dialog = new Dialog(activity);
		_dialog.setContentView(finish);
		_dialog.show();
	}

	public void endAd() {
		if (_dialog != null) _dialog.dismiss();
		_dialog = null;
	}
}
