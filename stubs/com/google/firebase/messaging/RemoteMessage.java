// Stand-in for Firebase's push message: the data is the bundle's string values, the notification
// part a nested bundle under "notification". It is parcelled in the layout that the project's
// app.messaging.RemoteMessageCreator reads: an object header, then the bundle as field 2.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import app.messaging.RemoteMessageCreator;

public class RemoteMessage implements Parcelable {
    public static final Parcelable.Creator<RemoteMessage> CREATOR = new RemoteMessageCreator();
    private static final int OBJECT_ID = 0x4F42;
    private static final int LONG_LENGTH = 0xFFFF0000;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Every String value counts as data here, whereas Firebase's getData leaves out reserved
        // keys such as those starting with google. or gcm.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Firebase reads notification fields from gcm.n. prefixed keys, not a nested bundle.
        Bundle part = bundle.getBundle("notification");
        return part == null ? null : new Notification(part);
    }

    public static class Notification {
        private final Bundle part;

        Notification(Bundle part) {
            this.part = part;
        }

        public String getTitle() {
            return part.getString("title");
        }

        public String getBody() {
            return part.getString("body");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int object = beginField(dest, OBJECT_ID);
        int field = beginField(dest, 2);
        dest.writeBundle(bundle);
        endField(dest, field);
        endField(dest, object);
    }

    private static int beginField(Parcel dest, int id) {
        dest.writeInt(LONG_LENGTH | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    private static void endField(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }
}
