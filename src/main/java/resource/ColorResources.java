/*
 * Reads one colour state list from an already obtained TypedArray, which the caller still owns and
 * must recycle.
 */
package resource;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

public final class ColorResources {
    // The colour state list at the index; a resource reference is loaded through the context,
    // so that theme attributes in it resolve.
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        // A literal colour has no resource id, so 0 falls through to the TypedArray's own
        // conversion.
        int resourceId = attributes.getResourceId(index, 0);
        if (resourceId != 0) {
            return context.getColorStateList(resourceId);
        }
        return attributes.getColorStateList(index);
    }
}
