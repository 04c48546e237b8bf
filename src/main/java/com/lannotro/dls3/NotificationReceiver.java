/*
 * Decides for each alarm whether the running game handles the message or the system shows it. The
 * alarm's "id" extra is both the PendingIntent request code and the notification id, so alarms
 * with different ids stay separate, while a second alarm with the same id replaces the earlier
 * notification and its launch extras.
 */
package com.lannotro.dls3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannotro.ftt.FTTJNI;
import com.lannotro.ftt.FTTMainActivity;

/**
 * Receives the timed-notification alarms of FTTPushNotifications. In the foreground the message
 * goes straight to the engine; otherwise a notification opens MainActivity with the same extras.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    /**
     * Channel id on Android O and later; creating a channel that already exists is allowed, so it
     * is created again on every alarm.
     */
    private static final String CHANNEL_ID = "timed";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String sMessage = intent.getStringExtra("default");
        if (FTTMainActivity.IsActivityVisible())
        {
            // Nothing is posted in this case; the engine alone receives the text.
            FTTJNI.NotificationCB(sMessage);
            return;
        }

        int id = intent.getIntExtra("id", 0);
        Intent launch = new Intent(context, MainActivity.class);
        // Copying every extra lets MainActivity read "fromNotification", "id", "default" and
        // "type" whenever the alarm carried them.
        launch.putExtras(intent);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP drops any
        // activities stacked above an existing MainActivity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
        // code; IMMUTABLE sets the mutability that Android 12 and later require.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Before O there are no channels, so the builder without a channel id is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(sMessage)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Notifying with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }
}
