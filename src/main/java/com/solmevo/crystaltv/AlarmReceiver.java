/*
 * Turns an alarm broadcast into a status-bar notification that shows the intent's "message" extra
 * and reopens Navigator when tapped.
 */
package com.solmevo.crystaltv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmevo.video.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context con, Intent intent) {
        String message = (String) intent.getExtras().get("message");
        
        // Request code 0, the same target intent and flags 0 each time, so every alarm
        // notification shares one pending intent; SINGLE_TOP reuses a Navigator already on top.
        PendingIntent appIntent = PendingIntent
                .getActivity(con, 0,
                        new Intent(con, Navigator.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        
        NotificationManager nm = (NotificationManager) con
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification(R.drawable.notify_alarm, message,
                System.currentTimeMillis());
        notif.vibrate = new long[] { 100, 250, 100, 500 };
        notif.setLatestEventInfo(con, con.getString(R.string.brandedAppName), message,
                appIntent);
        notif.flags = Notification.FLAG_AUTO_CANCEL;
        notif.defaults |= Notification.DEFAULT_SOUND;
        // The brandedAppName resource id doubles as the notification id, so a newer alarm replaces
        // the notification still shown.
        nm.notify(R.string.brandedAppName, notif);              
    }
  
}
