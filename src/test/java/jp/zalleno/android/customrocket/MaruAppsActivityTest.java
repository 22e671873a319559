/*
 * Tests MaruAppsActivity, which shows a list page in a WebView and covers page loads with a
 * spinner dialog. It opens tapped links through other activities and finishes on load errors or
 * when offline. launch builds and sets up the activity, takes the WebView as the first child of
 * the content view and returns its WebViewClient. The tests then call the client's callbacks
 * directly instead of loading real pages.
 */
package jp.zalleno.android.customrocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MaruAppsActivityTest {

	private MaruAppsActivity _activity;
	private WebView _webView;

	private WebViewClient launch() {
		_activity = Robolectric.buildActivity(MaruAppsActivity.class).setup().get();
		_webView = (WebView) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(_webView).getWebViewClient();
	}

	@Test
	public void loadsListWithSpinnerAndOpensFirstTappedLinkElsewhere() {
		WebViewClient client = launch();
		assertEquals("http://link.maru.jp/a/", shadowOf(_webView).getLastLoadedUrl());
		// onPageStarted shows the spinner and onPageFinished hides it.
		client.onPageStarted(_webView, "http://link.maru.jp/a/", null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client.onPageFinished(_webView, "http://link.maru.jp/a/");
		assertFalse(spinner.isShowing());
		// Both links are overridden, but only the first one starts an activity, so a second start
		// is never recorded.
		assertTrue(client.shouldOverrideUrlLoading(_webView, "market://details?id=a"));
		assertTrue(client.shouldOverrideUrlLoading(_webView, "market://details?id=b"));
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=a", intent.getDataString());
		assertNull(shadowOf(_activity).getNextStartedActivity());
	}

	@Test
	public void loadErrorClosesButUnsupportedSchemeDoesNot() {
		WebViewClient client = launch();
		// checkActivities(true) makes Robolectric's startActivity throw when nothing resolves the
		// intent, so no app is found for the x: link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(_webView, "x:")); // no app opens it: the list stays
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An unsupported-scheme error leaves the activity open, while a host lookup error finishes
		// it.
		client.onReceivedError(_webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "x:");
		assertFalse(_activity.isFinishing());
		client.onReceivedError(_webView, WebViewClient.ERROR_HOST_LOOKUP, "", "http://link.maru.jp/a/");
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void offlineShowsAlertWhoseOkCloses() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi report disconnected, so launch sees no connection at all.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		launch();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// Offline, no URL is loaded, and the alert's OK button finishes the activity.
		assertNull(shadowOf(_webView).getLastLoadedUrl());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(_activity.isFinishing());
		// With the Wi-Fi info absent and mobile still disconnected, a fresh launch shows the alert
		// again.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi radio at all
		launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
