/*
 * Turns a scheduled broadcast into a status-bar notification for one item. onReceive reads item_id
 * and event_id from the intent extras, queries the content provider for that item's row, and posts
 * a notification whose tap opens ItemDetailActivity for the item. Every notification uses id 0, so
 * a newer one replaces any still showing.
 */
package com.dradera.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm;
        Notification notification;
        Intent notification_intent;
        PendingIntent pending;
        Bundle bundle;
        Cursor cursor;
        String provider_name;
        Uri uri;
        String item_name;
        long time;
        String booth;
        long item_id;
        long event_id;
        String notification_title;
        String notification_text;
        String[] columns;

        bundle = intent.getExtras();

        if (bundle != null) {
            // The sender must store these extras as int: getInt returns 0 for a missing key or a
            // value of another type, and the values are then widened to long.
            item_id = bundle.getInt("item_id");
            event_id = bundle.getInt("event_id");

            provider_name = context.getString(R.string.provider_authority);
            uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
            columns = new String[] {
                    "name",
                    "releaseTime",
                    "booth",
                    "item_type"
            };

            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            // Only the first row is used; an empty result posts no notification.
            if (cursor != null && cursor.moveToNext()) {

                item_name = cursor.getString(1);
                time = cursor.getLong(2);
                booth = cursor.getString(3);

                notification_intent = new Intent(context, ItemDetailActivity.class);
                notification_intent.putExtra("item_id", item_id);
                notification_intent.putExtra("event_id", event_id);
                notification_intent.putExtra("item_type", cursor.getString(4));
                // The activity is started from a receiver's context, not an activity, so it needs
                // FLAG_ACTIVITY_NEW_TASK.
                notification_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, whose extras are overwritten by the latest item.
                pending = PendingIntent.getActivity(context, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification_title = context.getString(R.string.notification_title);
                // FORMAT_SHOW_TIME renders only the clock time, in the device's locale format.
                String tapTime = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
                // The text reads as name, then booth in parentheses, then a dash and the time.
                notification_text = item_name + " (" + booth + ")" + " - " + tapTime;

                nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL adds the
                // default sound, vibration and lights.
                notification = new NotificationCompat.Builder(context)
                        .setContentTitle(notification_title)
                        .setContentText(notification_text)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLights(Color.WHITE, 1000, 4000)
                        .setContentIntent(pending)
                        .build();
                nm.notify(0, notification);
            }
            // Runs whether or not a row was found, so the cursor is closed on both paths.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
