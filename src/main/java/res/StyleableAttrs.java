/*
 * Aliases the checkbox styleable array and its indexes for the tint and useMaterialThemeColors
 * attributes.
 */
package res;

import com.lorvefen.demo.R;

public final class StyleableAttrs {
    public static final int[] buttonAttrs = R.styleable.ThemedCheckBox;
    public static final int buttonAttrsTint = R.styleable.ThemedCheckBox_android_buttonTint;
    public static final int buttonAttrsUseMaterialThemeColors = R.styleable.ThemedCheckBox_useMaterialThemeColors;
}
