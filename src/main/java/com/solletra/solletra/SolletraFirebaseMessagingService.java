package com.solletra.solletra;

import android.app.Application;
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
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Firebase data messages and turns each one into a local broadcast tagged with categories
 * taken from the message's userInfo JSON. Any screen that has registered a matching receiver
 * consumes the message. If none does, a system notification is shown instead, and tapping it opens
 * LoginActivity. Notifications posted on Android O and later go to a channel named after the
 * application ID. dismissApplicationNotifications clears every notification this app has posted.
 */
public class SolletraFirebaseMessagingService extends FirebaseMessagingService {

    public static final String FIREBASE_MESSAGE_BROADCAST = "FIREBASE_MESSAGE_BROADCAST";
    public static final String TAG = SolletraFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        for (String key : data.keySet()) {
            // Logs every data key and value.
            Log.d(TAG, String.format("onMessageReceived: key %s: %s", key, data.get(key)));
        }

        // Keys missing from the message arrive as null, and a null userInfo falls back to the
        // default module and data.
        notifyUserNewMessage(data.get("title"), data.get("message"), data.get("f_type"), data.get("userInfo"));
    }

    /**
     * Broadcasts a new message locally; shows a notification when no receiver handles it.
     */
    private void notifyUserNewMessage(String title, String message, String firebaseFType, String userData) {
        Intent intent = new Intent(FIREBASE_MESSAGE_BROADCAST);
        // Default categories are module "chat" and data "0" when userInfo is absent or cannot be
        // parsed.
        String data = "0";
        String module = "chat";
        if(null != userData) {
            try {
                JSONObject jsonObject = new JSONObject(userData);
                // The fields are read in order, so if "data" parses but "module" is missing, data
                // keeps the parsed value and module stays "chat".
                data = jsonObject.getString("data");
                module = jsonObject.getString("module");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(module.length() > 0) {
            // Messages for the "smssend" module are dropped entirely: no broadcast and no
            // notification.
            if("smssend".equals(module)) return;
            // Categories let receivers filter by module and item; an intent filter must list every
            // category on the intent for its receiver to match.
            intent.addCategory(module);
        }
        if(data.length() > 0) {
            intent.addCategory(data);
        }

        intent.putExtra("title", title);
        intent.putExtra("message", message);

        // sendBroadcast returns false when no registered receiver matched, which is the only case
        // where a notification is shown.
        if(!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            Log.d(TAG, "notifyUserNewMessage: message not handled by receiver");
            final int MSG_NOTIFICATION_ID = UtilFunc.generateUniqueInt();
            // Chat messages share the fixed ID 24, so a new chat notification replaces the
            // previous one, while other types get an ID from UtilFunc.generateUniqueInt.
            int notificationId = "chat".equals(firebaseFType) ? 24 : MSG_NOTIFICATION_ID;

            displayNotificationCompat(notificationId, title, message);
        } else {
            Log.d(TAG, "notifyUserNewMessage: receiver handled message");
        }
    }

    private void displayNotificationCompat(int notificationId, String user, String message) {
        final int HOME_REQUEST_CODE = 0;

        // From Android O on, notifications need a channel, so one is created here before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = BuildConfig.APPLICATION_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = "Remote message";

            // Creating a channel that already exists with the same ID updates only its name and
            // description, so repeating this on every message is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationChannel.setDescription(name);
            notificationChannel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.calnek_logo_blue_large_transparent);

            Intent mainActivityIntent = new Intent(this, LoginActivity.class);
            // Android S and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE
            // is used there and no flags before that.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, HOME_REQUEST_CODE, mainActivityIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_solletra_logo)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(user)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build());
        } else {
            Intent mainActivityIntent = new Intent(this, LoginActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, HOME_REQUEST_CODE, mainActivityIntent, PendingIntent.FLAG_ONE_SHOT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Before Android O the builder ignores the channel ID, so this value has no effect.
            final String CHANNEL_ID = "0";

            NotificationCompat.Builder builderNew = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_solletra_logo)
                    .setContentTitle(user)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nmgr != null) nmgr.notify(notificationId, builderNew.build());
        }
    }

    /**
     * Does nothing when the application is null.
     */
    public static void dismissApplicationNotifications(Application application) {
        if(null == application) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = BuildConfig.APPLICATION_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = "Remote message";

            // The channel is re-created with the same settings the message path uses, so the
            // channel exists even if no message has arrived yet.
            NotificationChannel notification_channel = new NotificationChannel(CHANNEL_ID, name, importance);

            notification_channel.setLightColor(Color.BLUE);
            notification_channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notification_channel.setDescription(name);
            notification_channel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notification_channel);

            // cancelAll removes all of this app's notifications, including chat ID 24 and the
            // generated IDs.
            NotificationManagerCompat.from(application.getApplicationContext()).cancelAll();
        } else {
            Intent mainActivityIntent = new Intent(application.getApplicationContext(), LoginActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationManager mNotificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotificationManager != null) mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onNewToken(String token) {
    }
}
