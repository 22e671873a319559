/*
 * Shows ads in one FrameLayout from an ordered list of providers that it builds by reflection and
 * tries in turn. The constructor fetches a tab-separated list from ADPROVIDER_URL on a background
 * thread, then posts it to the main looper, which replaces the list, sizes a provider array to
 * match and starts at index 0. A failure from the current provider moves on to the next, and after
 * the last the rotation waits 30 seconds and starts over. onInactivate stops further rotation;
 * destroy also shuts down every created provider.
 */
package jp.maru.android.adynamic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AD implements ADProviderListener {

	/**
	 * Must be set before the constructor runs, since the background load reads it; a null or
	 * failing URL is caught and printed, leaving no providers.
	 */
	public static String ADPROVIDER_URL;

	private static final String PROVIDER_PACKAGE = "jp.maru.android.adynamic.provider.";
	private static final long ROTATION_PAUSE = 30 * 1000L;

	private Activity _activity;
	private FrameLayout _adView;
	private Handler _handler = new Handler(Looper.getMainLooper());
	private List<String[]> _lines = new ArrayList<String[]>();
	private ADProvider[] _providers = new ADProvider[0];
	private int _index;
	private boolean _isActive = true;

	private final Runnable _restart = new Runnable() {
		@Override
		public void run() {
			_index = 0;
			requestCurrent();
		}
	};

	public AD(Activity activity) {
		_activity = activity;
		_adView = new FrameLayout(activity);

		new Thread("ADProviderList") {
			@Override
			public void run() {
				loadProviderList();
			}
		}.start();
	}

	public View getADView() {
		return _adView;
	}

	private void loadProviderList() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ADPROVIDER_URL).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException();

			final List<String[]> lines = new ArrayList<String[]>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are dropped; a line Name, tab, a, tab, b becomes {Name, a, b}.
				if (line.trim().length() > 0) lines.add(line.trim().split("\t"));
			}
			reader.close();
			conn.disconnect();

			_handler.post(new Runnable() {
				@Override
				public void run() {
					_lines = lines;
					// Providers are created lazily, one slot per list line.
					_providers = new ADProvider[lines.size()];
					_restart.run();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestCurrent() {
		if (!_isActive || _index >= _providers.length) return;

		// Created on first use and kept for later rounds; a slot left null after a failed creation
		// is tried again next round.
		if (_providers[_index] == null) {
			_providers[_index] = createProvider(_lines.get(_index));
			if (_providers[_index] == null) {
				next();
				return;
			}
		}
		_providers[_index].requestAD();
	}

	private ADProvider createProvider(String[] line) {
		try {
			// The constructor looked up takes an Activity and one String per extra column, so a
			// three-column line needs a public (Activity, String, String) constructor.
			Class<?>[] types = new Class<?>[line.length];
			Object[] args = new Object[line.length];
			types[0] = Activity.class;
			args[0] = _activity;
			for (int i = 1; i < line.length; i++) {
				types[i] = String.class;
				args[i] = line[i];
			}
			Constructor<?> constructor = Class.forName(PROVIDER_PACKAGE + line[0]).getConstructor(types);
			ADProvider provider = (ADProvider) constructor.newInstance(args);
			provider.setADProviderListener(this);
			return provider;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void next() {
		_index++;
		if (_index < _providers.length) {
			requestCurrent();
		} else {
			_handler.postDelayed(_restart, ROTATION_PAUSE);
		}
	}

	@Override
	public void onReceiveAD(ADProvider provider, View view) {
		if (!_isActive) return;

		// A view already shown is left alone; otherwise it is detached from any old parent first,
		// since a View can have only one parent.
		if (view.getParent() != _adView) {
			if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
			_adView.removeAllViews();
			_adView.addView(view);
		}
	}

	@Override
	public void onFailedToReceiveAD(ADProvider provider) {
		// Callbacks from any provider other than the current one are ignored.
		if (!_isActive || _index >= _providers.length || _providers[_index] != provider) return;

		// A provider that won't retry is shut down and its slot cleared, so it is rebuilt next
		// round.
		if (!provider.retryOnFailedRequest()) {
			provider.shutdown();
			_providers[_index] = null;
		}
		next();
	}

	public void onInactivate() {
		_isActive = false;
		_handler.removeCallbacks(_restart);
	}

	public void destroy() {
		onInactivate();
		for (ADProvider provider : _providers) {
			if (provider != null) provider.shutdown();
		}
		Arrays.fill(_providers, null);
		_adView.removeAllViews();
	}
}
