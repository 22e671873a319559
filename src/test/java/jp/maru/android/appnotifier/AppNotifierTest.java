/*
 * Tests AppNotifier, a singleton whose static preload fetches one tab-separated news line from
 * StandInServer and whose show puts up an AlertDialog built from it. restart resets the
 * singleton's private load status and show flag through reflection and serves a new line, so each
 * preload loads again. preloadAndShow waits for the Loaded status before calling show. Showings
 * are counted in the default SharedPreferences under appnotifier_ plus the line's first field.
 */
package jp.maru.android.appnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppNotifierTest {

	/**
	 * Fields in order are name, package, link, title, message, the Cancel and Later labels for the
	 * negative button, and the positive label. Each test appends the showing limit as the last
	 * field.
	 */
	private static final String NEWS = "rocketgo\tcom.example.go\thttp://app-news.example/go\tNew game\tTry it\tCancel\tLater\tOK\t";
	private StandInServer _server;
	private Activity _activity;

	@Before
	public void setUp() throws Exception {
		_server = StandInServer.start();
		_activity = Robolectric.setupActivity(Activity.class);
	}

	/** Starts AppNotifier afresh (it is a singleton that loads once) on the given news line. */
	private void restart(String news) throws Exception {
		field("_notifierStatus", AppNotifier.NotifierStatus.NotLoad);
		field("_isNeedShow", false);
		_server.serve("/android/news/", 200, news);
	}

	/**
	 * Reads a field of the object held in the static __instance. A non-null value is written
	 * first, so passing null only reads.
	 */
	private Object field(String name, Object value) throws Exception {
		Field instance = AppNotifier.class.getDeclaredField("__instance");
		Field field = AppNotifier.class.getDeclaredField(name);
		instance.setAccessible(true);
		field.setAccessible(true);
		if (value != null) field.set(instance.get(null), value);
		return field.get(instance.get(null));
	}

	private AlertDialog preloadAndShow(String news) throws Exception {
		restart(news);
		AppNotifier.preload(_activity);
		// The null value makes this a pure read of the status.
		until(() -> field("_notifierStatus", null) == AppNotifier.NotifierStatus.Loaded);
		AppNotifier.show(_activity);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String button(AlertDialog dialog, int which) {
		return dialog.getButton(which).getText().toString();
	}

	@Test
	public void preloadThenShowGivesTheNewsDialog() throws Exception {
		AlertDialog dialog = preloadAndShow(NEWS + "3");
		assertEquals("New game", shadowOf(dialog).getTitle().toString());
		assertEquals("Try it", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", button(dialog, AlertDialog.BUTTON_POSITIVE));
		assertEquals("Later", button(dialog, AlertDialog.BUTTON_NEGATIVE));
		// The request carries the device language, which is English under Robolectric's default
		// locale.
		assertEquals("/android/news/?lang=en", _server.requests("/android/news/").get(0).uri);
	}

	@Test
	public void noDialogAtTheLimitForAnInstalledAppOrForItself() throws Exception {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		// A stored count of 3 equals the limit of 3, so show puts up no dialog.
		pref.edit().putInt("appnotifier_rocketgo", 3).commit();
		assertNull(preloadAndShow(NEWS + "3"));
		pref.edit().clear().commit();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.go";
		// With the news line's package installed there is no dialog either.
		shadowOf(_activity.getPackageManager()).installPackage(installed);
		assertNull(preloadAndShow(NEWS + "3"));
		// A line named customrocket is skipped too, even with a different package.
		assertNull(preloadAndShow(NEWS.replace("rocketgo\tcom.example.go", "customrocket\tcom.example.other") + "3"));
	}

	@Test
	public void showBeforeLoadThenLaterCountsOneAndOkReportsAndOpens() throws Exception {
		restart(NEWS + "2");
		// show is called before any preload, so the dialog appears only once the load finishes,
		// and the test polls for it.
		AppNotifier.show(_activity);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no showing counted yet the negative button reads Later, and clicking it stores a
		// count of one.
		assertEquals("Later", button(dialog, AlertDialog.BUTTON_NEGATIVE));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(_activity).getInt("appnotifier_rocketgo", 0));

		dialog = preloadAndShow(NEWS + "2");
		// With a limit of 2 and one showing counted, the negative label switches to Cancel.
		assertEquals("Cancel", button(dialog, AlertDialog.BUTTON_NEGATIVE));
		// The positive click counts the second showing and opens the link with ACTION_VIEW. It
		// also reports the click to the server asynchronously with buttonIndex 1.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(_activity).getInt("appnotifier_rocketgo", 0));
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://app-news.example/go", intent.getDataString());
		until(() -> _server.requests("/android/click/").size() == 1);
		assertEquals("/android/click/?app=rocketgo&buttonIndex=1", _server.requests("/android/click/").get(0).uri);
	}
}
