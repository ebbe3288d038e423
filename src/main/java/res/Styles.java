/*
 * Aliases the checkbox's default style resource under one name.
 */
package res;

import com.lorvefen.demo.R;

public final class Styles {
    public static final int defaultStyle = R.style.Widget_ThemedCheckBox;
}
