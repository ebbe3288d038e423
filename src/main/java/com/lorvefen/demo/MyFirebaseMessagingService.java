/*
 * Receives FCM messages, filters them by the current user, reports accepted message ids to the
 * page through the shared handler, and shows a system notification when the activity is not in the
 * foreground. Title and body come from the data payload first and fall back to the notification
 * payload. currentUser is set from the page through FcmBridge, which Lorvefen registers as
 * AndroidFCMService.
 */
package com.lorvefen.demo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static Handler handler = null;
    /**
     * null turns off user filtering, so every message is accepted.
     */
    private static String currentUser = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String thsqId = remoteMessage.getData().get("thsqid");
        if (title == null && remoteMessage.getNotification() != null)
            title = remoteMessage.getNotification().getTitle();
        if (body == null && remoteMessage.getNotification() != null)
            body = remoteMessage.getNotification().getBody();

        // When a user is set, only accept messages addressed to that user.
        Log.d("THSQ", "received message");
        if (currentUser != null) {
            if (thsqId == null) return;
            // A plain substring test on the thsqid text: user u1 matches only if it contains
            // "user":"u1" with exactly those quotes. While a user is set, a message without thsqid
            // is dropped.
            if (!thsqId.contains("\"user\":\""+currentUser+"\"")) {
                Log.d("THSQ", "wrong user: " + currentUser + " in " + thsqId);
                return;
            } else {
                Log.d("THSQ", "matched user: " + currentUser + " in " + thsqId);
            }
        }

        Log.d("THSQ", "about to report");
        reportMessage(thsqId);
        Log.d("THSQ", "about to notify: " + !Lorvefen.isInForeground);
        if (!Lorvefen.isInForeground)
            showNotification(this, title, body);
    }

    public static class FcmBridge {
        @JavascriptInterface
        public void setCurrentUsername(String username) {
            Log.d("THSQ", "fcm username " + username);
            currentUser = username;
        }
    }

    /**
     * Sends the id together with the current token; nothing is sent unless the id, the token and
     * the handler are all present. Called from onMessageReceived and from Lorvefen.onCreate.
     */
    public static void reportMessage(String fcmMessageId) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (fcmMessageId != null && token != null && handler != null) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("fcmMessageId", fcmMessageId);
            b.putString("fcmToken", token);
            msg.setData(b);
            handler.sendMessage(msg);
            Log.d("THSQ", "reporting fcmMessageId: " + fcmMessageId);
        }
    }

    /**
     * Tapping the notification opens Lorvefen as SINGLE_TOP through a one-shot PendingIntent.
     * Because the notification id is always 0, a new notification replaces the one before it.
     */
    public static void showNotification(Context context, String title, String body) {
        Intent intent = new Intent(context, Lorvefen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "messages")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_logo)
                        .setColor(0xff005693)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the "messages" channel again when it
        // already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("messages",
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.notify(0, builder.build());
    }

    public static void setHandler(Handler handler) {
        MyFirebaseMessagingService.handler = handler;
    }
}
