/*
 * Handles Firebase Cloud Messaging callbacks and turns data messages into a system notification.
 * onNewToken prints the new registration token and passes it to sendRegistrationToServer, which
 * prints it as well. onMessageReceived URL-decodes the title and body from the message's data map
 * and hands them to sendNotification. sendNotification builds a notification that opens
 * MainActivity when tapped and posts it on the channel_id channel, creating that channel first on
 * Android O and later.
 */
package com.ralnoto.simplevpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralnoto.simplevpn.MainActivity;
import com.ralnoto.simplevpn.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        System.out.println("Refreshed token : " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token){
        System.out.println("Refreshed token : " + token);
    }
    //This method is called when firebase cloud messaging service receives a message. Also with pending intent it creates a notifcation.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        System.out.println("remoteMessage: " + remoteMessage);
        remoteMessage.getNotification();

        // Title and body come from the data payload. If a key is missing, decode throws, and no
        // notification is shown.
        Map<String, String> data = remoteMessage.getData();
        String title = "";
        String body = "";
        try {
            // Decodes form-URL encoding, so + becomes a space and %XX escapes become characters:
            // "Server+up%21" turns into "Server up!". A malformed escape such as a lone % also
            // throws and skips the notification.
            title = URLDecoder.decode(data.get("title"));
            body = URLDecoder.decode(data.get("body"));
        }catch(Exception e) {
            e.printStackTrace();
            return;
        }
        sendNotification(title, body);
    }

    private void sendNotification(String title, String body) {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Intent intent = new Intent(this, MainActivity.class);
        String CHANNEL_ID = "channel_id";
        String channel_name = "channel_name";
        // If MainActivity is already in the task, the activities above it are cleared rather than
        // a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Immutable, so the system cannot fill in the intent. Request code 0 with an equal intent
        // means every notification shares one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // On Android O and above, the channel's settings govern sound, lights and vibration, so
        // the builder's setSound, setLights and setDefaults affect only older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo(body)
                .setLargeIcon(icon)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Recreating a channel with an existing id keeps its
        // settings, and later calls can update only its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("channel description");
            notificationChannel.setShowBadge(true);
            notificationChannel.canShowBadge();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The values alternate off and on: wait 100 ms, vibrate 200, pause 300, vibrate 400,
            // pause 500.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // With the fixed id 0, each new notification replaces the one currently shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }


}
