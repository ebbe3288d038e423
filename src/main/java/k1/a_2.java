/*
 * A checkbox that can tint its button from theme colors. Construction wraps the context in a theme
 * overlay, applies an explicit tint attribute if one is present and records the
 * useMaterialThemeColors flag. When the view is attached with the flag set and no tint of its own,
 * it builds a four-state ColorStateList from three theme colors and applies it.
 * setUseMaterialThemeColors(false) clears the tint.
 */
package k1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import color.ColorUtils;
import res.StyleableAttrs;
import res.Styles;
import res.ThemeAttrs;
import resource.ColorResources;
import theme.ThemeOverlays;

public class a_2 extends AppCompatCheckBox {
    private static final int defStyleRes;
    private static final int[][] stateLists;
    /**
     * Built on first use and cached, so theme colors are resolved only once per view.
     */
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    static {
        defStyleRes = Styles.defaultStyle;
        // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
        stateLists = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public a_2(Context context, AttributeSet set) {
        this(context, set, ThemeAttrs.defaultStyleAttr);
    }

    public a_2(Context context, AttributeSet set, int defStyleAttr) {
        super(ThemeOverlays.wrap(context, set, defStyleAttr, defStyleRes), set, defStyleAttr);
        // Returns the wrapped context passed to super, so attributes and colors are resolved
        // against the overlay theme.
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, set, StyleableAttrs.buttonAttrs, defStyleAttr, defStyleRes);
        if (attributes.hasValue(StyleableAttrs.buttonAttrsTint)) {
            CompoundButtonCompat.setButtonTintList(this, ColorResources.getColorStateList(themedContext, attributes, StyleableAttrs.buttonAttrsTint));
        }
        this.useMaterialThemeColors = attributes.getBoolean(StyleableAttrs.buttonAttrsUseMaterialThemeColors, false);
        // Recycled once all values are read; the TypedArray must not be used after this.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialTintList == null) {
            int[] colors = new int[stateLists.length];
            int checkedColor = ColorUtils.resolveColor(this, ThemeAttrs.checkedColorAttr);
            int baseColor = ColorUtils.resolveColor(this, ThemeAttrs.baseColorAttr);
            int uncheckedColor = ColorUtils.resolveColor(this, ThemeAttrs.uncheckedColorAttr);
            // Entries follow the order of stateLists. Enabled+checked uses the checked color with
            // factor 1.0, enabled+unchecked uses the unchecked color with 0.54, and both disabled
            // states use the unchecked color with 0.38, so a disabled box looks the same checked
            // or not.
            colors[0] = ColorUtils.blend(baseColor, checkedColor, 1.0f);
            colors[1] = ColorUtils.blend(baseColor, uncheckedColor, 0.54f);
            colors[2] = ColorUtils.blend(baseColor, uncheckedColor, 0.38f);
            colors[3] = ColorUtils.blend(baseColor, uncheckedColor, 0.38f);
            this.materialTintList = new ColorStateList(stateLists, colors);
        }
        return this.materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tint set explicitly wins over theme colors, since these are applied only when no tint
        // list is present.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
