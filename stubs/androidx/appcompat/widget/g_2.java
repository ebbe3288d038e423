// Stand-in for AppCompat's checkbox base class, under the name that k1.a_2 extends:
// a platform CheckBox with the three-argument constructor.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class g_2 extends CheckBox {
    public g_2(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
    }
}
