/*
 * Stand-in for the icon-ad SDK's loader: startLoading gives its cells, in order, the contents a test or a start
 * handed in for its media code (handContents) and tells the others it failed; stopLoading clears them.
 */
package jp.maru.mrd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconLoader<T> {

	public interface URLOpener {
		void openURL(String url);
	}

	private static final Map<String, List<IconContent>> _contents = new HashMap<String, List<IconContent>>();

	private final String _mediaCode;
	private final List<IconCell> _cells = new ArrayList<IconCell>();
	private URLOpener _opener;

	public IconLoader(String mediaCode, Context context) {
		_mediaCode = mediaCode;
	}

	public static void handContents(String mediaCode, IconContent... contents) {
		_contents.put(mediaCode, Arrays.asList(contents));
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setURLOpener(URLOpener opener) {
		_opener = opener;
	}

	void addCell(IconCell cell) {
		_cells.add(cell);
	}

	@SuppressWarnings("unchecked")
	public void startLoading() {
		List<IconContent> contents = _contents.get(_mediaCode);
		for (int i = 0; i < _cells.size(); i++) {
			if (contents != null && i < contents.size()) {
				_cells.get(i).iconLoaderDidReceiveContent((IconLoader<Integer>) this, i, contents.get(i));
			} else {
				_cells.get(i).iconLoaderDidFailToLoad((IconLoader<Integer>) this, i);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void stopLoading() {
		for (int i = 0; i < _cells.size(); i++) {
			_cells.get(i).iconLoaderClearContent((IconLoader<Integer>) this, i);
		}
	}

	void openURL(String url) {
		if (_opener != null) _opener.openURL(url);
	}
}
