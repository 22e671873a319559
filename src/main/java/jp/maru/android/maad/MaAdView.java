/*
 * The public banner widget. It wraps one MaAdCoreView, forwards setMid, loadRequest and shutdown
 * to it, and relays its callbacks to the app's listener with this view as the argument. The
 * listener can be set or replaced at any time, and callbacks are dropped while none is set.
 */
package jp.maru.android.maad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaAdView extends FrameLayout {

    private MaAdCoreView _coreView;

    private MaAdListener _listener;

    public MaAdView(Context context) {
        super(context);
        init();
    }

    public MaAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Every constructor calls init, so the inner view and its relay listener exist before any
        // public method runs.
        _coreView = new MaAdCoreView(getContext());

        _coreView.setMaAdListener(new MaAdListener() {
            @Override
            public void onReceiveMaAd(MaAdView view) {
                // The core view passes null, and the relay substitutes the outer view.
                if (_listener != null) _listener.onReceiveMaAd(MaAdView.this);
            }
            @Override
            public void onFailedToReceiveMaAd(MaAdView view) {
                if (_listener != null) _listener.onFailedToReceiveMaAd(MaAdView.this);
            }
        });

        addView(_coreView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMid(String mid) {
        _coreView.setMid(mid);
    }

    public void setMaAdListener(MaAdListener listener) {
        _listener = listener;
    }

    public void loadRequest() {
        _coreView.loadRequest();
    }

    public void shutdown() {
        _coreView.shutdown();
    }
}
