/*
 * Sends the FCM registration token to the page. A single static Timer, restarted from onCreate and
 * on every token refresh, posts the token as "fcmToken" to the handler 500 ms after it starts and
 * every 10 s after that. Ticks do nothing until setHandler is called, while the activity is not in
 * the foreground, or while no token exists.
 */
package com.lorvefen.demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Timer;
import java.util.TimerTask;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static Handler handler = null;
    private static Timer timer = null;

    @Override
    public void onTokenRefresh() {
        scheduleTokenReporting();
    }

    // Periodically reports the current token to the handler while the app is in the foreground.
    public static void scheduleTokenReporting() {
        // Cancelling the old timer keeps only one schedule running; each call restarts the 500 ms
        // delay.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!Lorvefen.isInForeground)
                    return;
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null && handler != null) {
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("fcmToken", token);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 500, 10000);
    }

    public static void setHandler(Handler handler) {
        MyFirebaseInstanceIDService.handler = handler;
    }
}
