/*
 * Shows a fixed remote page in a full-screen WebView and passes links on to external apps instead
 * of navigating inside it. onCreate builds the WebView and the error dialog. onStart checks the
 * mobile and Wi-Fi state on each start, shows the dialog when neither is connected, and otherwise
 * loads the page. A loading spinner covers page loads and link hand-offs, and load errors other
 * than an unsupported scheme close the screen through onBackPressed.
 */
package jp.zalleno.android.customrocket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MaruAppsActivity extends Activity {

	private WebView webView;
	private ProgressDialog spinner;
	private AlertDialog alert;
	/**
	 * Set while a link hand-off is pending so that repeat taps start no second external activity;
	 * cleared in onResume, or when no app can handle the link.
	 */
	private boolean isLinkClicked = false;

	private static final String URL = "http://link.maru.jp/a/";
	private static final String LOADING_STRING = "Loading...";
	private static final String ERROR_TITLE = "エラー";
	private static final String ERROR_MESSAGE = "インターネットに接続できません。接続状況を確認してください。";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setWebView();
		setAlertDialog();
	}

	@Override
	protected void onStart() {
		// Checked on every start rather than once in onCreate, so coming back to the activity
		// tests the connection again and reloads the page.
		if (isNetworkConnected() == false) {
			if (alert == null) {
				setAlertDialog();
			}
			if (alert != null) {
				alert.show();
			}
		} else {
			if (webView == null) {
				setWebView();
			}
			if (webView != null) {
				webView.loadUrl(URL);
			}
		}
		super.onStart();
	}

	private void setAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(ERROR_TITLE);
		alertDialogBuilder.setMessage(ERROR_MESSAGE);

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();
						// Leaving through onBackPressed also dismisses the spinner and stops any
						// load before the activity closes.
						onBackPressed();
					}
				});
		alert = alertDialogBuilder.create();

	}

	@Override
	protected void onResume() {
		// Coming back from the external app that a link opened clears the flag, so the next link
		// can be followed.
		isLinkClicked = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		dismissLoadingDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		dismissLoadingDialog();
		webView.stopLoading();
		super.onBackPressed();
	}

	private void setWebView() {
		webView = new WebView(getApplicationContext());
		webView.setWebViewClient(new MaruWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAppCacheEnabled(false);
		// With LOAD_CACHE_ELSE_NETWORK a cached copy is used even when it is stale, and the
		// network is used only when no cached copy exists.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private class MaruWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isLinkClicked == false) {
				isLinkClicked = true;
				showLoadingDialog();

				// リンク先を外部アプリで表示
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					dismissLoadingDialog();
					isLinkClicked = false;
				}

			}
			// Returning true for every URL keeps the WebView from navigating by itself; taps made
			// while a hand-off is pending are dropped.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showLoadingDialog();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
				// 不正なスキームの場合は何もしない。

				// エラーの場合は画面を閉じる。
				onBackPressed();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissLoadingDialog();
		}
	}

	private void showLoadingDialog() {
		// Any spinner still on screen is dismissed first, so repeated page starts leave only one
		// dialog visible.
		dismissLoadingDialog();
		spinner = new ProgressDialog(this);
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(LOADING_STRING);
		spinner.show();
	}

	public void dismissLoadingDialog() {
		// Does nothing when no spinner has been created yet or it is already hidden.
		if (spinner != null && spinner.isShowing()) {
			spinner.dismiss();
		}
	}

	private boolean isNetworkConnected() {
		// Starts as connected and becomes false only when the mobile and the Wi-Fi network are
		// both absent or not CONNECTED; no other network types are checked.
		boolean isConnected = true;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo mobileNwInfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNwInfo == null
				|| mobileNwInfo.getState() != NetworkInfo.State.CONNECTED) {
			// モバイル回線が接続されていない場合
			final NetworkInfo wifiNwInfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fiも未接続の場合
			if (wifiNwInfo == null || wifiNwInfo.getState() != NetworkInfo.State.CONNECTED) {
				isConnected = false;
			}
		}
		return isConnected;
	}

}
