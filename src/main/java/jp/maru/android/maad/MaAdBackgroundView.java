/*
 * Paints a vertical gradient behind a text banner. It runs from a lighter tint of the given
 * background color at the top to that color itself. The constructor works out both colors once,
 * and onDraw rebuilds the shader on each draw so the gradient follows the current height.
 */
package jp.maru.android.maad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class MaAdBackgroundView extends View {

    private int _toColor;
    private int _fromColor;

    public MaAdBackgroundView(Context context, String bgColor) {
        super(context);

        _toColor = Color.parseColor(bgColor);

        // Each channel is raised by 102 and capped at 255. For example, #204080 gives
        // 0x20+102=134, 0x40+102=166 and 0x80+102=230, so the top color is rgb(134,166,230), while
        // #E0E0E0 caps at rgb(255,255,255).
        int r = ((_toColor >> 16) & 0xFF) + 102;
        if (r > 255) r = 255;
        int g = ((_toColor >> 8) & 0xFF) + 102;
        if (g > 255) g = 255;
        int b = (_toColor & 0xFF) + 102;
        if (b > 255) b = 255;

        _fromColor = Color.rgb(r, g, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With stops at 0 and 0.8, the blend ends at 80% of the height, and CLAMP fills the bottom
        // fifth with the solid base color.
        LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[] { _fromColor, _toColor }, new float[] { 0, 0.8f }, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(gradient);
        canvas.drawPaint(paint);
    }
}
