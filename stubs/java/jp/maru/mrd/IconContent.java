/* Stand-in for the icon-ad SDK's content: an app's title and link. */
package jp.maru.mrd;

public class IconContent {

	private final String _title;
	private final String _url;

	public IconContent(String title, String url) {
		_title = title;
		_url = url;
	}

	public String getTitle() {
		return _title;
	}

	String getUrl() {
		return _url;
	}
}
