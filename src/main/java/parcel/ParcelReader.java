/*
 * Reads the field format from a Parcel through its single shared data position, so calls must
 * follow the byte order. readObjectEnd gives the position where an object's fields must stop. Each
 * field's header comes from readHeader, getFieldId takes its id, and skipField or readBundle
 * consumes its body. checkEnd then compares the position reached against that end.
 */
package parcel;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;

// Reads objects written as fields: each field starts with a header int whose low 16 bits are the
// field's id and whose high 16 bits are the length in bytes of what follows it; a length of 0xFFFF
// means that the length follows as the next int. An object is such a field holding its own fields.
public final class ParcelReader {
    /**
     * A 16-bit length equal to this is the escape, so bodies of 65535 bytes or more carry their
     * length in the extra int.
     */
    private static final int LONG_LENGTH = 0xFFFF;

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readLength(Parcel parcel, int header) {
        // The unsigned shift keeps the length in 0..65535 even when the header's top bit is set.
        int length = header >>> 16;
        return length == LONG_LENGTH ? parcel.readInt() : length;
    }

    public static int readObjectEnd(Parcel parcel) {
        int header = readHeader(parcel);
        int length = readLength(parcel, header);
        int start = parcel.dataPosition();
        int end = start + length;
        // A negative length can only come from the extra int; either bad case throws before any
        // field is read.
        if (length < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Object of " + length + " bytes at " + start
                    + " overruns a parcel of " + parcel.dataSize());
        }
        return end;
    }

    public static void skipField(Parcel parcel, int header) {
        int length = readLength(parcel, header);
        // The position moves without a bounds check; checkEnd notices later when a skip went past
        // the object's end.
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    public static Bundle readBundle(Parcel parcel, int header) {
        int length = readLength(parcel, header);
        int start = parcel.dataPosition();
        // A zero length marks an absent bundle and reads nothing more.
        if (length == 0) {
            return null;
        }
        Bundle bundle = parcel.readBundle();
        // Seeking to start plus length, not relying on where readBundle stopped, leaves the
        // position on the field boundary.
        parcel.setDataPosition(start + length);
        return bundle;
    }

    public static void checkEnd(Parcel parcel, int end) {
        // Short or long both throw: a body of 8 bytes from 4 ends at 12, and skipping a field that
        // claims 12 bytes from 8 leaves the position at 20.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Fields end at " + parcel.dataPosition()
                    + ", the object at " + end);
        }
    }
}
