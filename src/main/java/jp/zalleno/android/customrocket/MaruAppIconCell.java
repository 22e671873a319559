/*
 * Extends the library icon cell so the last icon content it was given stays readable through
 * getMyIconContent. Each loader callback stores its outcome in the field before handing the call
 * on to the parent implementation.
 */
package jp.zalleno.android.customrocket;

import android.content.Context;
import android.util.AttributeSet;

import jp.maru.mrd.IconCell;
import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

public class MaruAppIconCell extends IconCell {

	private IconContent _myContent;

	public MaruAppIconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public IconContent getMyIconContent() {
		return _myContent;
	}
	
	@Override
	public void iconLoaderDidReceiveContent(IconLoader<Integer> loader, Integer iconId, IconContent content) {
		this._myContent = content;
		super.iconLoaderDidReceiveContent(loader, iconId, content);
	}

	@Override
	public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer iconId) {
		// Both a failed load and a cleared icon reset the stored content to null, so callers of
		// getMyIconContent must handle null.
		this._myContent = null;
		super.iconLoaderDidFailToLoad(loader, iconId);
	}

	@Override
	public void iconLoaderClearContent(IconLoader<Integer> loader, Integer iconId) {
		this._myContent = null;
		super.iconLoaderClearContent(loader, iconId);
	}

}
