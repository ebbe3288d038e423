/*
 * Robolectric tests of push messaging. Messages are built as Bundles and delivered by starting the
 * messaging service with a MESSAGING_EVENT intent, then checked through the fcmMessage calls the
 * page gets or the notifications posted. Further tests cover token reporting and RemoteMessage's
 * parcel form, including a skipped unknown field and a length overrun.
 */
package com.lorvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The page gets a message with this thsqid only when no username is set or the username is
	 * ann.
	 */
	static final String ANN = "{\"user\":\"ann\"}";

	static void push(Bundle message) {
		// create then startCommand runs the service once, as for one delivered message.
		Robolectric.buildService(MyFirebaseMessagingService.class,
				new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message)).create().startCommand(0, 1);
	}

	static Bundle message(String thsqid) {
		Bundle message = new Bundle();
		// A null thsqid leaves the key out entirely.
		if (thsqid != null)
			message.putString("thsqid", thsqid);
		message.putString("title", "Door");
		message.putString("body", "Opened");
		return message;
	}

	static long reports(Page page, String thsqid) {
		// The expected call carries the install's token and thsqid JSON-quoted, so the quotes
		// inside ANN come out escaped.
		String call = "fcmMessage(\"" + FirebaseInstanceId.getInstance().getToken() + "\", " + org.json.JSONObject.quote(thsqid) + ")";
		return page.calls().stream().filter(call::equals).count();
	}

	@Test
	public void messagesReachThePageOnlyForTheCurrentUser() {
		Page page = Page.launch();
		MyFirebaseMessagingService.FcmBridge bridge = (MyFirebaseMessagingService.FcmBridge) page.bridge("AndroidFCMService");
		// No user set: the message is passed on.
		bridge.setCurrentUsername(null);
		push(message(ANN));
		assertEquals(1, reports(page, ANN));

		bridge.setCurrentUsername("bob");
		// Another user's message and one with no thsqid must both be dropped, so the count stays
		// 1.
		push(message(ANN));
		push(message(null));
		assertEquals(1, reports(page, ANN));

		bridge.setCurrentUsername("ann");
		push(message(ANN));
		assertEquals(2, reports(page, ANN));
		bridge.setCurrentUsername(null);
	}

	@Test
	public void backgroundMessagePostsANotificationThatOpensTheApp() {
		Page page = Page.launch();
		// In the background the message becomes a notification instead of a page call.
		page.controller.pause().stop();
		Bundle message = message(ANN);
		// The top-level title is removed, so the title must come from the nested notification
		// bundle while the body still comes from the top level.
		message.remove("title");
		Bundle part = new Bundle();
		part.putString("title", "From notification");
		message.putBundle("notification", part);
		push(message);

		NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification's channel must already be created.
		assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
		assertEquals("From notification", shadowOf(posted.get(0)).getContentTitle());
		assertEquals("Opened", shadowOf(posted.get(0)).getContentText());
		// Tapping the notification must open Lorvefen.
		assertEquals(Lorvefen.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void tokenIsReportedInTheForegroundAndOnRefresh() throws Exception {
		Page page = Page.launch();
		String call = "fcmToken(\"" + FirebaseInstanceId.getInstance().getToken() + "\")";
		// At launch the token reaches the page within 700 ms; starting the instance id service
		// must send it again.
		assertTrue(page.callsAfter(700).contains(call));
		page.calls().clear();
		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
		assertTrue(page.callsAfter(700).contains(call));
	}

	@Test
	public void openedFromANotificationReportsItsMessage() {
		// A launch intent carrying thsqid, as from a notification tap, reports that message once.
		Page page = Page.start(new Intent(Intent.ACTION_MAIN).putExtra("thsqid", ANN));
		assertEquals(1, reports(page, ANN));
	}

	@Test
	public void messageParcelReadsBackFieldTwoAndRefusesOverruns() {
		Parcel parcel = Parcel.obtain();
		// Round trip through the ordinary Parcelable path.
		parcel.writeParcelable(new RemoteMessage(message(ANN)), 0);
		parcel.setDataPosition(0);
		RemoteMessage read = parcel.readParcelable(RemoteMessage.class.getClassLoader());
		assertEquals(ANN, read.getData().get("thsqid"));
		assertEquals("Opened", read.getData().get("body"));

		// An unknown field 7 of 4 bytes, then field 2 holding the message's bundle.
		Parcel bundle = Parcel.obtain();
		bundle.writeBundle(message(ANN));
		int size = bundle.dataSize();
		parcel = Parcel.obtain();
		// Object header, id 1: 12 + size covers field 7's header and int (8 bytes), field 2's
		// header (4) and the bundle.
		parcel.writeInt(((12 + size) << 16) | 1);
		// Field 7 is not one RemoteMessage reads, so its 4 bytes must be skipped.
		parcel.writeInt((4 << 16) | 7);
		parcel.writeInt(42);
		// Field 2's length is the bundle's exact byte size, copied in raw.
		parcel.writeInt((size << 16) | 2);
		parcel.appendFrom(bundle, 0, size);
		parcel.setDataPosition(0);
		assertEquals(ANN, ((RemoteMessage) RemoteMessage.CREATOR.createFromParcel(parcel)).getData().get("thsqid"));

		// Field 7 says 12 bytes where the object holds 8; more data follows the object.
		parcel = Parcel.obtain();
		// The object's 8 bytes are field 7's header and the array's count; skipping field 7's 12
		// bytes goes 8 past the object's end, which must throw.
		parcel.writeInt((8 << 16) | 1);
		parcel.writeInt((12 << 16) | 7);
		parcel.writeIntArray(new int[] {1, 2, 3, 4});
		parcel.setDataPosition(0);
		final Parcel overrun = parcel;
		assertThrows(BadParcelableException.class, () -> RemoteMessage.CREATOR.createFromParcel(overrun));
	}
}
