/*
 * Fetches a banner ad on a Timer thread and parses its line-based reply. It then rebuilds its
 * child views on the UI thread, either as a downloaded image or as a text banner with an optional
 * icon. loadRequest starts the first fetch, and the finally block of each fetch schedules the next
 * one, with the pending task tracked in _loadTimerTask under this object's lock. Window visibility
 * pauses and resumes the cycle, and shutdown cancels the timer. A click is reported to the click
 * endpoint on a new thread, and the ad link is opened only after that report succeeds.
 */
package jp.maru.android.maad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class MaAdCoreView extends FrameLayout implements MaAdImageListener {

    private static final String AD_BGET_URL = "http://ads.example/adk/bget/?carrier=a&media_code=%s&package=%s&android_id=%s";
    private static final String AD_CLICK_URL = "http://ads.example/adk/click/?carrier=a&media_code=%s&package=%s&android_id=%s&url=%s";

    /**
     * Lower bound for the refresh interval, in seconds; a smaller "refresh:" value from the server
     * is raised to this.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 12;

    /*package*/ static final float BANNER_MAX_WIDTH = 320;
    /*package*/ static final float BANNER_MAX_HEIGHT = 50;
    /**
     * Bound to the thread that builds the view, so posted runnables run on the UI thread, where
     * child views may be changed.
     */
    private Handler _handler = new Handler();
    /**
     * A single timer thread runs the fetches one after another. It is set to null in shutdown,
     * after which scheduleNextLoad schedules nothing.
     */
    private Timer _timer = new Timer("MaAdCoreViewTimer");
    private int _refreshInterval = DEFAULT_REFRESH_INTERVAL;
    /**
     * Set by scheduleNextLoad and cleared at the end of fireLoadRequest, so it is non-null while a
     * fetch is pending or running. loadRequest and resume check it for null so they don't start a
     * second chain.
     */
    private TimerTask _loadTimerTask;
    private String _mid;
    /**
     * Holds the target of the last "link:" line and is read by reportClick. A fetch does not clear
     * it, so a reply without a link keeps the previous value.
     */
    private String _link;
    private MaAdListener _listener;
    /**
     * Cleared by pause and shutdown; while it is false, the finally block of fireLoadRequest
     * schedules no further fetch.
     */
    private boolean _isActive = true;
    private MaAdImageView _imageView;
    private MaAdTextView _textView;
    private MaAdImageView _iconView;

    public MaAdCoreView(Context context) {

        super(context);

        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBanner();
            }
        });
    }

    private void clickBanner() {
        // The click report is a blocking network call, so it runs on its own thread instead of the
        // UI thread.
        new Thread("") {
            @Override
            public void run() {
                reportClick();
            }
        }.start();
    }

    private void reportClick() {
        try {
            String pkg = getContext().getPackageName();
            String id = getAdvertisingId();

            // Fills the click template with the media code, package name, advertising ID and
            // target link, in that order.
            URL url = new URL(String.format(AD_CLICK_URL, _mid, pkg, id, _link));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A non-200 reply, like any other exception, ends in the catch below, so the link is
            // opened only after the click has been recorded.
            if (conn.getResponseCode() != 200) throw new RuntimeException();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_link));
            getContext().startActivity(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void setMid(String mid) {
        _mid = mid;
    }

    public void setMaAdListener(MaAdListener listener) {
        _listener = listener;
    }

    public void shutdown() {
        _isActive = false;
        if (_imageView != null) _imageView.shutdown();
        if (_iconView != null) _iconView.shutdown();
        if (_loadTimerTask != null) _loadTimerTask.cancel();
        if (_timer != null) _timer.cancel();
        _timer = null;
    }

    synchronized public void loadRequest() {

        // setMid must be called before the first load.
        if (_mid == null) throw new RuntimeException("mid is null");    

        // Does nothing while a fetch chain is already pending, so repeated calls don't start
        // parallel refresh cycles.
        if (_loadTimerTask == null) scheduleNextLoad(0);
    }

    /**
     * Runs on the timer thread. It downloads the reply and requires at least two lines, then posts
     * the parsing and view building to the UI handler. Success and failure both reach the listener
     * on the UI thread.
     */
    private void fireLoadRequest() {
        try {
            String pkg = getContext().getPackageName();
            String id = getAdvertisingId();

            URL url = new URL(String.format(AD_BGET_URL, _mid, pkg, id));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() != 200) throw new RuntimeException();

            byte[] buff = new byte[512];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            InputStream is = conn.getInputStream();
            while (true) {
                int readSize = is.read(buff);
                if (readSize == -1) break;
                baos.write(buff, 0, readSize);
            }
            is.close();
            conn.disconnect();

            // The body is decoded as Shift_JIS and split on CR and LF. Runs of line breaks yield
            // no empty tokens, so the two-line check counts only lines that have text.
            String lines = baos.toString("Shift_JIS");
            if (lines.trim().length() == 0) throw new RuntimeException();
            final StringTokenizer tokenizer = new StringTokenizer(lines, "\r\n");
            if (tokenizer.countTokens() < 2) throw new RuntimeException();

            // MUST RUN ON UI HANDLER THREAD.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Old image loads are marked shut down so a late download can't report
                        // into the new layout; then every child is removed.
                        if (_imageView != null) _imageView.shutdown();
                        if (_iconView != null) _iconView.shutdown();
                        removeAllViews();
                        _imageView = null;
                        _textView = null;
                        _iconView = null;

                        String text = null;
                        URL iconURL = null;
                        URL imageURL = null;
                        String fontColor = null;
                        String bgColor = null;
                        String refresh = null;
                        while (tokenizer.hasMoreTokens()) {
                            String line = tokenizer.nextToken().trim();
                            String lowerLine = line.toLowerCase();
                            if (lowerLine.startsWith("link:")) {
                                _link = line.substring(5).trim();
                            } else if (lowerLine.startsWith("text:")) {
                                // Both "<br>" and "//" are turned into line breaks for the
                                // two-line text view.
                                text = line.substring(5).trim().replace("<br>", "\n").replace("//", "\n");
                            } else if (lowerLine.startsWith("icon:")) {
                                iconURL = new URL(line.substring(5).trim());
                            } else if (lowerLine.startsWith("img:")) {
                                imageURL = new URL(line.substring(4).trim());
                            } else if (lowerLine.startsWith("fontcolor:")) {
                                fontColor = line.substring(10).trim();
                            } else if (lowerLine.startsWith("bgcolor:")) {
                                bgColor = line.substring(8).trim();
                            } else if (lowerLine.startsWith("backgroundcolor:")) {
                                // "backgroundcolor:" sets the same value as "bgcolor:", and
                                // whichever line comes later wins.
                                bgColor = line.substring(16).trim();
                            } else if (lowerLine.startsWith("refresh:")) {
                                refresh = line.substring(8).trim();
                            }
                        }
                        // An image takes precedence over text. The image view reports through
                        // onReceiveMaAdImage only when its download finishes, and only then is it
                        // added here.
                        if (imageURL != null) {
                            _imageView = new MaAdImageView(getContext(), imageURL, MaAdCoreView.this);
                        } else if (text != null) {
                            // A color must be exactly six characters from [0-9a-zA-Z]; otherwise
                            // the banner falls back to white text on black.
                            if (fontColor == null || fontColor.length() != 6 || !fontColor.matches("[0-9a-zA-Z]{6}")) fontColor = "FFFFFF";
                            if (bgColor == null || bgColor.length() != 6 || !bgColor.matches("[0-9a-zA-Z]{6}")) bgColor = "000000";

                            DisplayMetrics metrics = new DisplayMetrics();
                            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            windowManager.getDefaultDisplay().getMetrics(metrics);

                            _textView = new MaAdTextView(getContext(), text, "#" + fontColor, "#" + bgColor);
                            // The fixed 320x50 size is multiplied by scaledDensity, for example
                            // 480x75 pixels at a scaledDensity of 1.5.
                            addView(_textView, new FrameLayout.LayoutParams((int) (BANNER_MAX_WIDTH * metrics.scaledDensity), (int) (BANNER_MAX_HEIGHT * metrics.scaledDensity)));

                            // A text banner reports success at once. The icon, if there is one,
                            // loads afterwards and reports to the text view rather than to this
                            // view.
                            _listener.onReceiveMaAd(null);
                            if (iconURL != null) _iconView = new MaAdImageView(getContext(), iconURL, _textView);
                        }

                        if (refresh != null) {
                            // The value is in seconds. A non-numeric value throws
                            // NumberFormatException, which the catch below reports as a failure.
                            // Values below 12 become 12, so "5" gives 12 and "30" stays 30.
                            int tmpInterval = Integer.parseInt(refresh);
                            if (tmpInterval < DEFAULT_REFRESH_INTERVAL) tmpInterval = DEFAULT_REFRESH_INTERVAL;
                            _refreshInterval = tmpInterval;
                        }
                        // A reply with no link, or with neither an image nor text, is treated as a
                        // failure.
                        if (_link == null || (_textView == null && _imageView == null)) throw new RuntimeException();
                    } catch (Exception e) {
                        e.printStackTrace();

                        _listener.onFailedToReceiveMaAd(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // MUST RUN ON UI HANDLER THREAD.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _listener.onFailedToReceiveMaAd(null);
                }
            });
        } finally {
            // Runs after every attempt, whether it succeeded or failed, so the refresh chain
            // continues. It locks the view to pair with loadRequest and resume. The interval is
            // converted to milliseconds, so 12 seconds becomes 12000.
            synchronized (this) {
                _loadTimerTask = null;

                if (_isActive) scheduleNextLoad(_refreshInterval * 1000);
            }
        }
    }

    /**
     * A fresh task is created each time because a TimerTask can be scheduled only once.
     */
    private void scheduleNextLoad(int delay) {

        _loadTimerTask = new TimerTask() {
            public void run() {
                fireLoadRequest();
            }
        };

        if (_timer != null) _timer.schedule(_loadTimerTask, delay);
    }

    @Override
    public void onReceiveMaAdImage(final MaAdImageView view) {
        // Called on the image's download thread, so adding the view is posted to the UI thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                _listener.onReceiveMaAd(null);
            }
        });
    }

    @Override
    public void onFailedToReceiveMaAdImage(MaAdImageView view) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onFailedToReceiveMaAd(null);
            }
        });
    }

    /**
     * Only stops rescheduling. A pending fetch still runs, and its finally block then ends the
     * chain.
     */
    private void pause() {
        _isActive = false;
    }

    /**
     * Starts an immediate fetch only if the chain has ended. If a task is still pending, setting
     * the flag lets that task reschedule as before.
     */
    synchronized private void resume() {
        if (!_isActive) {
            _isActive = true;
            if (_loadTimerTask == null) scheduleNextLoad(0);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
        case View.VISIBLE:
            resume();
            break;
        case View.INVISIBLE:
        case View.GONE:
            pause();
            break;
        }
    }

    /**
     * Returns an empty string when the user has limited ad tracking or when the lookup throws.
     * This lookup blocks, and both callers run off the UI thread.
     */
    private String getAdvertisingId() {
        String result;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            result = adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
