/*
 * Colour helpers for themed views: one reads a colour attribute from a view's theme, the other
 * lays one ARGB colour over another with an extra opacity factor.
 */
package color;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;

public final class ColorUtils {
    // The colour that the view's theme sets for the attribute, references followed.
    public static int resolveColor(View view, int attr) {
        TypedArray values = view.getContext().obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, Color.TRANSPARENT);
        } finally {
            values.recycle();
        }
    }

    // The overlay colour, at alpha times its own alpha, laid over the base colour.
    public static int blend(int base, int overlay, float alpha) {
        float top = Color.alpha(overlay) / 255f * alpha;
        float bottom = Color.alpha(base) / 255f * (1f - top);
        float out = top + bottom;
        // Both alphas at zero leave out at 0, so this returns early before the divisions below.
        if (out == 0f) {
            return Color.TRANSPARENT;
        }
        // Each channel is weighted by its alpha share and divided by out; white base, black
        // overlay at 0.54: top 0.54, bottom 0.46, red 255×0.46 ≈ 117, giving 0xff757575.
        return Color.argb(Math.round(out * 255f),
                Math.round((Color.red(overlay) * top + Color.red(base) * bottom) / out),
                Math.round((Color.green(overlay) * top + Color.green(base) * bottom) / out),
                Math.round((Color.blue(overlay) * top + Color.blue(base) * bottom) / out));
    }
}
