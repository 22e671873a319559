/*
 * Shows a promotional dialog for another app, whose fields are fetched from a news endpoint on a
 * background thread. A single static instance moves forward through NotifierStatus: preload or
 * show starts the download, the parsed fields fill the instance, and showAlert builds the dialog
 * once the state is Loaded. A show made before loading finishes sets a pending flag, which the
 * loader acts on. A per-app counter in the default SharedPreferences limits how often the dialog
 * appears across launches.
 */
package jp.maru.android.appnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

public class AppNotifier 
{
	private static final String APP_NEWS_URL = "http://app-news.example/android/news/";
	private static final String APP_CLICK_URL = "http://app-news.example/android/click/";
	private static AppNotifier __instance = new AppNotifier();	
	private static final String APP_ENTRY_PREFIX = "appnotifier_";
	private static final int REQUEST_TIMEOUT = 5;
	private static final float REDIRECT_WAIT = 0.5f;
	private NotifierStatus _notifierStatus = NotifierStatus.NotLoad;
	private Activity _activity;
	private String _myAppName;
	private String _myAppVersion;
	private String _appName;
	private String _appURL;
	private String _appTitle;
	private String _appText;
	private String _appCancelLabel;
	private String _appOKLabel;
	private String _appLaterLabel;
	private String _appPackage;
	/**
	 * Maximum number of times the dialog may be answered for this app; set to at least 1 when
	 * parsed.
	 */
	private int _appAlertLimit;
	/**
	 * Set when show is called before loading finishes, so the loader opens the dialog itself.
	 */
	private boolean _isNeedShow;

	enum NotifierStatus
	{
		NotLoad,
		Loading,
		Loaded,
		Showed,
		Clicked
	}
	
	private AppNotifier()
	{}
	
	public static void preload(Activity activity)
	{
		__instance.load(activity);
	}

	public static void show(Activity activity)
	{
		__instance.showAlert(activity);
	}
	
	private void load(Activity activity)
	{
		// Only NotLoad passes this check, so repeated preload or show calls start at most one
		// download.
		if(_notifierStatus.ordinal() < NotifierStatus.Loading.ordinal())
		{		
			_activity = activity;
			_notifierStatus = NotifierStatus.Loading;
			Thread t = new Thread("AppNotifierLoad")
			{
				@Override
				public void run() 
				{
					try
					{
						String curPackageName = _activity.getPackageName();
						// Last segment of the package name, e.g. com.foo.bar gives bar. It is used
						// in the User-Agent and compared with the promoted app name.
						_myAppName = curPackageName.substring(curPackageName.lastIndexOf('.') + 1);
						PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(curPackageName, 0);
						_myAppVersion = packageInfo.versionName;
						
						URL url = new URL(APP_NEWS_URL + "?lang=" + Resources.getSystem().getConfiguration().locale.getLanguage());
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(REQUEST_TIMEOUT * 1000);
						conn.setReadTimeout(REQUEST_TIMEOUT * 1000);
						conn.setRequestProperty("User-Agent", _myAppName + "/" + _myAppVersion + " " + System.getProperty("http.agent"));
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						{
							byte[] buff = new byte[512];
							InputStream in = conn.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							int len;
							while((len = in.read(buff)) != -1) out.write(buff, 0, len);
							in.close();
							
							String data = new String(out.toByteArray());
							data = data.trim();
	                        if(data.equals("")) return;
	                        
	                        // Tab-separated fields: name, package, URL, title, text, cancel/later/OK labels, alert limit
	                        StringTokenizer st = new StringTokenizer(data, "\t");
	                        // Any other field count leaves the fields unset and the state
	                        // unchanged.
	                        if(st.countTokens() == 9)
	                        {
		                        _appName = st.nextToken().trim();
		                        _appPackage = st.nextToken();
		                        if(_appPackage.equals("")) _appPackage = null;
				                _appURL = st.nextToken().trim();
		                        _appTitle = st.nextToken();
		                        _appText = st.nextToken();
		                        _appCancelLabel = st.nextToken();
		                        _appLaterLabel = st.nextToken();
		                        _appOKLabel = st.nextToken();
		                        // A non-numeric limit throws, and the outer catch drops the whole
		                        // result.
		                        _appAlertLimit = Integer.parseInt(st.nextToken());
		                        if(_appAlertLimit <= 0) _appAlertLimit = 1;
								
		                        // Locking on the instance, the same monitor showAlert holds, means
		                        // a concurrent show either sees Loaded or has already set
		                        // _isNeedShow before this check.
		                        synchronized(AppNotifier.this)
		                        {
			                        _notifierStatus = NotifierStatus.Loaded;
		                        
			                        if(_isNeedShow)
			                        	_activity.runOnUiThread(new Runnable(){
											@Override
											public void run() {
												showAlert(_activity);
											}});
		                        }
	                        }
						}
					}
					catch(Exception e)
					{
					}
				}
			};
			
			t.start();
		}
	}
	
	/**
	 * Before loading completes it only records the request. After that it moves Loaded to Showed
	 * first, so each early return below still stops another dialog in this process.
	 */
	private synchronized void showAlert(Activity activity)
	{
		_activity = activity;
		
		try
		{
			if(_notifierStatus.ordinal() <= NotifierStatus.Loading.ordinal())
			{
				_isNeedShow = true;
				if(_notifierStatus == NotifierStatus.NotLoad)
				{
					load(activity);
				}
				
				return;
			}
			
			if(_notifierStatus == NotifierStatus.Loaded)
			{
				_notifierStatus = NotifierStatus.Showed;
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
				int alertCount = pref.getInt(getAppKey(), 0);
				// With a limit of 3, a stored 2 becomes 3 here, which makes the negative button
				// show the cancel label, while a stored 3 skips the dialog. The incremented count
				// only picks that label and is not saved here.
				if(alertCount < _appAlertLimit)
				{
					alertCount++;
				}
				else
					return;

				// Skip if the advertised app is already installed
				try 
				{
					if(_appPackage != null && activity.getPackageManager().getPackageInfo(_appPackage, 0) != null)
					{
						return;
					}
				} 
				catch (PackageManager.NameNotFoundException e1)
				{}
				
				if(_myAppName.equals(_appName))
					return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(_appTitle);
				builder.setMessage(_appText);
				builder.setPositiveButton(_appOKLabel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						onClickButtonAtIndex(1);
					}});
				builder.setNegativeButton((alertCount >= _appAlertLimit ? _appCancelLabel : _appLaterLabel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						onClickButtonAtIndex(0);
					}});
				
				// Not cancelable, so the dialog closes only through one of its two buttons.
				builder.setCancelable(false);
				
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
			}
		}
		catch(Exception e)
		{}
	}
	
	private void onClickButtonAtIndex(int index)
	{
		// Acts on the first button press only; later presses in this process do nothing.
		if(_notifierStatus != NotifierStatus.Clicked)
		{
			_notifierStatus = NotifierStatus.Clicked;

			try
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
				int alertCount = pref.getInt(getAppKey(), 0);
				// OK (index 1) jumps the count to the limit, so the dialog never appears again.
				// The other button adds one: a stored 1 with a limit of 3 gives 2, sends no
				// report, and lets the dialog show on a later launch.
				if(index == 1)
				{
					alertCount = _appAlertLimit;
				}
				else
				{
					alertCount++;
				}
				
				// A click is reported only when the count reaches the limit, i.e. on OK or on the
				// final cancel.
				if(alertCount >= _appAlertLimit)
				{
					reportClick(index);
				}
				
				pref.edit().putInt(getAppKey(), alertCount).commit();
				
				if(index == 1)
				{
					// Waits 500 ms before opening _appURL with ACTION_VIEW.
					Thread.sleep((long)(REDIRECT_WAIT * 1000));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_appURL));
					_activity.startActivity(intent);
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	private void reportClick(final int buttonIndex)
	{
		Thread t = new Thread("AppNotifierClick")
		{
			@Override
			public void run()
			{
				try
				{
					// The report carries the app name and which button was pressed; the response
					// body is closed unread.
					URL url = new URL(APP_CLICK_URL + "?app=" + _appName+ "&buttonIndex=" + buttonIndex);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("User-Agent", _myAppName + "/" + _myAppVersion + " " + System.getProperty("http.agent"));
					conn.getInputStream().close();
					conn.disconnect();
				}
				catch(Exception e)
				{}
			}
		};
		
		t.start();
	}
	
	private String getAppKey()
	{
		// Key per promoted app, so each promoted app keeps its own count.
		return APP_ENTRY_PREFIX + _appName;
	}
}
