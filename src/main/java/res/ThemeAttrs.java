/*
 * Names the platform theme attributes a checkbox reads: its default style, and the checked,
 * background and unchecked colours.
 */
package res;

public final class ThemeAttrs {
    public static final int defaultStyleAttr = android.R.attr.checkboxStyle;
    public static final int checkedColorAttr = android.R.attr.colorControlActivated;
    public static final int baseColorAttr = android.R.attr.colorBackground;
    public static final int uncheckedColorAttr = android.R.attr.colorForeground;
}
