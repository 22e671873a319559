/*
 * Example of the AppNotifier library: an app's Activity calls AppNotifier.preload in onCreate and
 * AppNotifier.show when it is shown. Run under Robolectric against the stand-in server, which serves
 * one news line; prints the request AppNotifier made and the dialog it shows.
 *   mvn -B test -Pstart -Dstart=AppNotifierExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import jp.maru.android.appnotifier.AppNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppNotifierExample {

	/** The app's Activity. */
	public static class NewsActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppNotifier.preload(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			AppNotifier.show(this);
		}
	}

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start();
		server.serve("/android/news/", 200, "spacerocket\tjp.example.spacerocket\thttp://app-news.example/spacerocket\t"
				+ "Space Rocket is out\tFly further in our new game.\tClose\tLater\tGet it\t3");

		Robolectric.buildActivity(NewsActivity.class).setup();

		AlertDialog dialog = null;
		for (int i = 0; i < 250 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		System.out.println("AppNotifier asked: " + server.requests("/android/news/").get(0));
		if (dialog == null) throw new AssertionError("no dialog shown");
		System.out.println("Dialog shown:");
		System.out.println("  title:   " + shadowOf(dialog).getTitle());
		System.out.println("  text:    " + shadowOf(dialog).getMessage());
		System.out.println("  buttons: [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
	}
}
