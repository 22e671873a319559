/*
 * Starts downloading an image on its own thread as soon as it is constructed. It scales the image
 * to fit the banner and the screen density, then hands itself to its listener. shutdown only
 * suppresses that final callback; the download itself keeps running.
 */
package jp.maru.android.maad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class MaAdImageView extends ImageView {
    private URL _url;
    private MaAdImageListener _listener;
    /**
     * Written on the UI thread and read on the download thread, hence volatile.
     */
    private volatile boolean _isShutdown;

    /*package*/ MaAdImageView(Context context, URL url, MaAdImageListener listener) {
        super(context);

        _url = url;
        _listener = listener;

        startRequest();
    }

    /*package*/ void startRequest() {
        new Thread("MaAdImageViewThread") {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
                    if (conn.getResponseCode() != 200) throw new RuntimeException();

                    InputStream is = conn.getInputStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();

                    float baseScale = 1;

                    // Only images larger than 320x50 on either side are shrunk. The threshold 6.4
                    // is 320/50, the banner's aspect ratio: wider images are fitted by width and
                    // the rest by height. For example, 640x50 (ratio 12.8) gets 0.5 and becomes
                    // 320x25, while 200x100 gets 0.5 and becomes 100x50.
                    if (bitmap.getWidth() > MaAdCoreView.BANNER_MAX_WIDTH ||
                            bitmap.getHeight() > MaAdCoreView.BANNER_MAX_HEIGHT) {
                        if ((float) bitmap.getWidth() / bitmap.getHeight() > 6.4f) {
                            baseScale = MaAdCoreView.BANNER_MAX_WIDTH / bitmap.getWidth();
                        } else {
                            baseScale = MaAdCoreView.BANNER_MAX_HEIGHT / bitmap.getHeight();
                        }
                    }

                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(metrics);

                    Matrix matrix = new Matrix();
                    // The fit factor is multiplied by scaledDensity. For example, a factor of 0.5
                    // at a scaledDensity of 2 leaves a 640x50 image at 640x50 pixels.
                    matrix.postScale(baseScale * metrics.scaledDensity, baseScale * metrics.scaledDensity);

                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    setImageBitmap(scaledBitmap);

                    // A view that was shut down in the meantime stays silent, so a replaced banner
                    // never reaches its old listener.
                    if (!_isShutdown) _listener.onReceiveMaAdImage(MaAdImageView.this);
                } catch (Exception e) {
                    e.printStackTrace();

                    // Also reached when decoding fails, since decodeStream then returns null and
                    // getWidth throws.
                    if (!_isShutdown) _listener.onFailedToReceiveMaAdImage(MaAdImageView.this);
                }
            };
        }.start();
    }

    /*package*/ void shutdown() {
        _isShutdown = true;
    }
}
