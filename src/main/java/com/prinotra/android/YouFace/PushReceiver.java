/*
 * Handles a broadcast that carries an "alarm_message" extra by posting a notification with that
 * text. Tapping the notification opens AppMain. The notification always uses id 0, so each new
 * message replaces the one before it.
 */
package com.prinotra.android.YouFace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.photo.prettymakeup.photoeditor.snappycamera.R;

//======================================================================================================================
public class PushReceiver extends BroadcastReceiver {
    public PushReceiver() {
    }

    //----------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // If the intent has no extras, this call throws, and the catch below means no
            // notification is posted.
            String alarm_message = extras.getString("alarm_message");

            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent appIntent = new Intent(context, AppMain.class);
            // Reuses an AppMain instance already at the top and clears any activities above it,
            // instead of stacking a new copy.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 together with FLAG_UPDATE_CURRENT means every broadcast updates the
            // same pending intent rather than creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder n = new Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.pn_status_icon)
                    .setContentTitle("Makeup Photo")
                    .setContentText(alarm_message)
                    .setAutoCancel(true)
                    .setOngoing(true);
            // setOngoing(true) keeps the notification from being swiped away, and setAutoCancel
            // removes it when it is tapped.
            mManager.notify(0, n.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
//======================================================================================================================
