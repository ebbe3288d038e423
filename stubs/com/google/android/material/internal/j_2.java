// Stand-in for Material Components' themed-attributes helper, under the name that k1.a_2 calls:
// h gives the styled attributes for a set, an attribute array, a style attribute and a style.
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class j_2 {
    public static TypedArray h(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }
}
