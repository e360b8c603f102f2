/*
 * On each broadcast, builds a call-back reminder from the NAME and NUMBER extras, posts it with
 * Call and Message actions, then plays the default notification sound. Both actions are activity
 * PendingIntents that the user triggers from the notification.
 */
package com.dorrario.hd.ios.themelightog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class OnetimeAlarmReceiver extends BroadcastReceiver {
    public OnetimeAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent call = new Intent(Intent.ACTION_CALL);
        // A missing NUMBER extra makes getStringExtra return null, and string concatenation then
        // produces the URI tel:null.
        call.setData(Uri.parse("tel:" + intent.getStringExtra("NUMBER")));
        // Request code 0 is shared with the SMS intent, but the two intents differ in action, data
        // and type, so the system keeps them as separate PendingIntents. With flags 0, an existing
        // equal PendingIntent is reused.
        PendingIntent callPendingIntent = PendingIntent.getActivity(context, 0, call, 0);

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", "");
        smsIntent.putExtra("address", intent.getStringExtra("NUMBER"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // address always holds the latest NUMBER. Without it, an older address could be kept,
        // because extras are not compared when matching.
        PendingIntent smsPendingIntent = PendingIntent.getActivity(context, 0, smsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // setAutoCancel removes the notification once the user taps it.
        Notification reminder =
                new NotificationCompat.Builder(context)
                        .setContentTitle("Call back reminder for " + intent.getStringExtra("NAME"))
                        .setContentText(intent.getStringExtra("NUMBER"))
                        .setSmallIcon(R.drawable.ic_call_white_24dp)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(R.color.ColorAccent))
                        .addAction(R.drawable.ic_call_grey600_24dp, "Call", callPendingIntent)
                        .addAction(R.drawable.ic_message_grey600_24dp, "Message", smsPendingIntent)
                        .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, reminder);

        // Any exception from looking up or playing the sound is caught and printed. The
        // notification has already been posted by this point, so it still shows if the sound
        // fails.
        try {
            //Play default notification sound
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
