/*
 * Robolectric tests of the box's button tint: an explicit buttonTint attribute is kept, while
 * useMaterialThemeColors yields checked, enabled and disabled colours from the theme once the box
 * is attached, and turning it off clears the tint. A second test pins ColorUtils.blend with known
 * colours.
 */
package k1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.CompoundButtonCompat;

import color.ColorUtils;

import com.lorvefen.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemedCheckBoxTest {
    @Test
    public void tintComesFromXmlOrFromTheTheme() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.Theme_AppCompat_Light);
        AttributeSet tinted = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.buttonTint, "#ff0000").build();
        // An explicit red tint is kept as the default colour.
        assertEquals(0xffff0000, CompoundButtonCompat.getButtonTintList(new a_2(activity, tinted)).getDefaultColor());

        AttributeSet themed = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useMaterialThemeColors, "true").build();
        a_2 box = new a_2(activity, themed);
        // No tint yet; it appears only after the box is added to the activity.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
        activity.setContentView(box);

        // Expected colours are read from the same theme the box uses.
        TypedArray theme = activity.obtainStyledAttributes(new int[] {
                android.R.attr.colorControlActivated, android.R.attr.colorBackground, android.R.attr.colorForeground});
        int checked = theme.getColor(0, 0), base = theme.getColor(1, 0), unchecked = theme.getColor(2, 0);
        theme.recycle();
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int on = android.R.attr.state_enabled, ticked = android.R.attr.state_checked;
        // Enabled and checked gives the activated colour; enabled alone the foreground at 0.54
        // over the background; not enabled (checked only) at 0.38.
        assertEquals(checked, tint.getColorForState(new int[] {on, ticked}, 0));
        assertEquals(ColorUtils.blend(base, unchecked, 0.54f), tint.getColorForState(new int[] {on}, 0));
        assertEquals(ColorUtils.blend(base, unchecked, 0.38f), tint.getColorForState(new int[] {ticked}, 0));

        // Turning the option off removes the tint again.
        box.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }

    @Test
    public void blendLaysTheOverlayAtItsAlphaOverTheBase() {
        assertEquals(0xff757575, ColorUtils.blend(0xffffffff, 0xff000000, 0.54f));
        assertEquals(0xff336699, ColorUtils.blend(0xff000000, 0xff336699, 1.0f));
        // Alpha 0x80 is 128/255 ≈ 0.502, so bottom ≈ 0.498 and red 255×0.498 ≈ 127 = 0x7f, with
        // out 1 keeping alpha 0xff.
        assertEquals(0xff7f7f7f, ColorUtils.blend(0xffffffff, 0x80000000, 1.0f));
        // A transparent base gives bottom 0 and out 0.5, so alpha rounds 127.5 to 0x80 and red is
        // 255×0.5/0.5 = 255.
        assertEquals(0x80ff0000, ColorUtils.blend(0x00000000, 0xffff0000, 0.5f));
    }
}
