/* Stand-in for the icon-ad SDK's cell: shows its content's title (no image); a tap opens the content's URL. */
package jp.maru.mrd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconCell extends LinearLayout {

	private final TextView _title;
	private IconLoader<Integer> _loader;
	private IconContent _content;

	public IconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		_title = new TextView(context);
		addView(_title);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_content != null) _loader.openURL(_content.getUrl());
			}
		});
	}

	public void addToIconLoader(IconLoader<Integer> loader) {
		_loader = loader;
		loader.addCell(this);
	}

	public void setTitleColor(int color) {
		_title.setTextColor(color);
	}

	public void setTitleShadowColor(int color) {
		_title.setShadowLayer(1, 1, 1, color);
	}

	public void iconLoaderDidReceiveContent(IconLoader<Integer> loader, Integer iconId, IconContent content) {
		_content = content;
		_title.setText(content.getTitle());
	}

	public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer iconId) {
		iconLoaderClearContent(loader, iconId);
	}

	public void iconLoaderClearContent(IconLoader<Integer> loader, Integer iconId) {
		_content = null;
		_title.setText(null);
	}
}
