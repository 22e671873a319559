/*
 * Builds a text banner from a gradient background and up to two lines of bold text, padded on the
 * left to leave room for an icon. When the icon's MaAdImageView reports back, this view uses its
 * UI handler to add the icon and a frame image decoded from the embedded GIF bytes. Both are
 * offset so they sit vertically centered in the banner. A failed icon is ignored, which leaves a
 * text-only banner.
 */
package jp.maru.android.maad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

class MaAdTextView extends FrameLayout implements MaAdImageListener {

    /**
     * Bound to the constructing UI thread, because icon callbacks arrive on the download thread.
     */
    private Handler _handler = new Handler();

    /**
     * Icon height in density-independent units, used to center the icon vertically in the 50-unit
     * banner.
     */
    private static final int ICON_SIZE = 38;
    // GIF image of the frame drawn around the icon
    private static final byte[] frameData = new byte[]{(byte)0x47,(byte)0x49,(byte)0x46,(byte)0x38,(byte)0x39,(byte)0x61,(byte)0x26,(byte)0x00,(byte)0x26,(byte)0x00,(byte)0xb3,(byte)0x0a,(byte)0x00,(byte)0x87,(byte)0x87,(byte)0x87,(byte)0xa8,(byte)0xa8,(byte)0xa8,(byte)0x17,(byte)0x17,(byte)0x17,(byte)0x41,(byte)0x41,(byte)0x41,(byte)0x4a,(byte)0x4a,(byte)0x4a,(byte)0x5b,(byte)0x5b,(byte)0x5b,(byte)0x48,(byte)0x48,(byte)0x48,(byte)0x67,(byte)0x67,(byte)0x67,(byte)0x3f,(byte)0x3f,(byte)0x3f,(byte)0xb5,(byte)0xb5,(byte)0xb5,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xf9,(byte)0x04,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x0a,(byte)0x00,(byte)0x2c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x26,(byte)0x00,(byte)0x26,(byte)0x00,(byte)0x00,(byte)0x04,(byte)0x6f,(byte)0xb0,(byte)0x10,(byte)0x44,(byte)0xab,(byte)0xbd,(byte)0x38,(byte)0x5b,(byte)0x90,(byte)0xc0,(byte)0x31,(byte)0x83,(byte)0x22,(byte)0x8e,(byte)0x64,(byte)0x69,(byte)0x9e,(byte)0x66,(byte)0x00,(byte)0x20,(byte)0x68,(byte)0xeb,(byte)0xb6,(byte)0x09,(byte)0xfb,(byte)0xce,(byte)0x73,(byte)0x4c,(byte)0xdf,(byte)0xb0,(byte)0x8c,(byte)0xef,(byte)0xa3,(byte)0xcd,(byte)0xff,(byte)0xbe,(byte)0xdf,(byte)0x2e,(byte)0x28,(byte)0xbc,(byte)0x11,(byte)0x8b,(byte)0x35,(byte)0x1d,(byte)0x32,(byte)0xb9,(byte)0x34,(byte)0x2a,(byte)0x9b,(byte)0x39,(byte)0x28,(byte)0x53,(byte)0xea,(byte)0x3a,(byte)0x52,(byte)0x4b,(byte)0xd6,(byte)0x6b,(byte)0xef,(byte)0xa9,(byte)0xdd,(byte)0x76,(byte)0x4f,(byte)0xd9,(byte)0x6e,(byte)0x58,(byte)0x3b,(byte)0xbe,(byte)0x96,(byte)0xa9,(byte)0x67,(byte)0x69,(byte)0x1a,(byte)0xba,(byte)0x6e,(byte)0xb6,(byte)0x97,(byte)0x6f,(byte)0x64,(byte)0xbc,(byte)0x38,(byte)0x17,(byte)0xd6,(byte)0x81,(byte)0xdc,(byte)0xef,(byte)0x9d,(byte)0xb7,(byte)0x1f,(byte)0xe6,(byte)0xc5,(byte)0x09,(byte)0x5f,(byte)0x26,(byte)0x1d,(byte)0x01,(byte)0x82,(byte)0x23,(byte)0x2a,(byte)0x02,(byte)0x1c,(byte)0x09,(byte)0x8b,(byte)0x8c,(byte)0x8d,(byte)0x8e,(byte)0x8f,(byte)0x90,(byte)0x8e,(byte)0x00,(byte)0x02,(byte)0x11,(byte)0x00,(byte)0x3b};

    MaAdTextView(Context context, String text, String fontColor, String bgColor) {
        super(context);

        MaAdBackgroundView bgView = new MaAdBackgroundView(context, bgColor);

        // Added first, so every later child draws on top of the gradient.
        addView(bgView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.scaledDensity;

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The text view is always two lines tall, matching the line breaks the core view makes
        // from "<br>" and "//".
        textView.setLines(2);
        // The 48-unit left inset keeps the text to the right of the icon area, which begins 4
        // units from the left.
        textView.setPadding((int) (48 * scale), 0, (int) (5 * scale), 0);
        textView.setText(text);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.parseColor(fontColor));
        addView(textView);
    }

    @Override
    public void onReceiveMaAdImage(final MaAdImageView view) {
        // Called on the icon's download thread, so the view changes are posted to the UI thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                float scale = metrics.scaledDensity;

                // The top padding centers the 38-unit icon in the 50-unit banner: (50−38)/2 = 6
                // units, for example 12 pixels at a scaledDensity of 2. The left padding is 4
                // units.
                view.setPadding((int) (4 * scale), (int) (((MaAdCoreView.BANNER_MAX_HEIGHT * scale) - (ICON_SIZE * scale)) / 2), 0, 0);
                addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // Decoded from the embedded bytes each time an icon arrives, then scaled by the
                // same density factor as the icon.
                Bitmap frame = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                Bitmap scaledFrame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                ImageView frameImageView = new ImageView(getContext());
                frameImageView.setImageBitmap(scaledFrame);
                // Uses the same padding as the icon and is added after it, so the frame is drawn
                // over the icon at the same spot.
                frameImageView.setPadding((int) (4 * scale), (int) (((MaAdCoreView.BANNER_MAX_HEIGHT * scale) - (ICON_SIZE * scale)) / 2), 0, 0);

                addView(frameImageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        });
    }

    /**
     * A failed icon leaves the banner as text only.
     */
    @Override
    public void onFailedToReceiveMaAdImage(MaAdImageView view) {
    }
}
