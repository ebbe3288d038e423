/*
 * Rebuilds a RemoteMessage from a Parcel by walking its fields up to the recorded end, keeping
 * only the Bundle in field 2 and skipping every other field.
 */
package app.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import parcel.ParcelReader;

public final class RemoteMessageCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new RemoteMessage[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);
        Bundle bundle = null;
        // If field 2 never appears, the message is built with a null bundle; if it repeats, the
        // last one is kept.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(header) != 2) {
                ParcelReader.skipField(parcel, header);
            } else {
                bundle = ParcelReader.readBundle(parcel, header);
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new RemoteMessage(bundle);
    }
}
