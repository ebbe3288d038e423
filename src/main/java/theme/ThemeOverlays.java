/*
 * Finds the themeOverlay attribute through the usual order of explicit attributes, then
 * defStyleAttr, then defStyleRes, and applies the overlay it names.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.lorvefen.demo.R;

public final class ThemeOverlays {
    // The context wrapped in the theme overlay that the attributes or the default style name,
    // or the context itself when they name none.
    public static Context wrap(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray values = context.obtainStyledAttributes(set, new int[]{R.attr.themeOverlay}, defStyleAttr, defStyleRes);
        int overlay = values.getResourceId(0, 0);
        // Recycled before the early return, so the array is released on both paths.
        values.recycle();
        if (overlay == 0) {
            return context;
        }
        // The wrapper's theme is the context's theme with the overlay applied on top, so
        // attributes the overlay does not set still come from the context.
        return new ContextThemeWrapper(context, overlay);
    }
}
