/*
 * Robolectric tests for the call-back reminder and the notification listener. The reminder test
 * drives OnetimeAlarmReceiver directly with NUMBER and NAME extras and reads what it posts through
 * the shadow NotificationManager. The listener test feeds hand-made StatusBarNotifications to
 * MyNotificationService and checks its static lastNotification and its log output.
 */
package com.dorrario.hd.ios.themelightog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calls onReceive directly, as the alarm would, so no alarm or broadcast is involved.
     */
    private void remind(String number, String name) {
        new OnetimeAlarmReceiver().onReceive(context, new Intent().putExtra("NUMBER", number).putExtra("NAME", name));
    }

    @Test
    public void reminderPostsCallAndMessageActionsAndLaterOneReplacesIt() {
        remind("5551234567", "Alice");
        // A second reminder with a different number is expected to replace the first rather than
        // add to it. That is why exactly one notification remains and it carries Bob's details.
        remind("5550000000", "Bob");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Call back reminder for Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5550000000", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_call_white_24dp, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(context.getResources().getColor(R.color.ColorAccent), notification.color);

        assertEquals("Call", notification.actions[0].title);
        // getSavedIntent returns the intent the PendingIntent wraps, so the action can be checked
        // without sending it.
        Intent call = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550000000", call.getDataString());
        assertEquals("Message", notification.actions[1].title);
        Intent sms = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // The message action is expected to open the SMS app by MIME type and pass the number in
        // the address extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5550000000", sms.getStringExtra("address"));
    }

    @Test
    public void listenerKeepsLatestPostedNotificationAndLogsRemovals() {
        MyNotificationService service = Robolectric.buildService(MyNotificationService.class).create().bind().get();
        StatusBarNotification first = posted(1);
        StatusBarNotification second = posted(2);
        service.onNotificationPosted(first);
        service.onNotificationPosted(second);
        // assertSame requires the very object passed in last, not an equal one.
        assertSame(second, MyNotificationService.lastNotification);

        service.onNotificationRemoved(second);
        assertTrue(ShadowLog.getLogsForTag("Msg").stream().anyMatch(log -> log.msg.equals("Notification Removed")));
    }

    private StatusBarNotification posted(int id) {
        // Only the id differs between calls, so the two posted notifications are told apart by
        // identity alone.
        return new StatusBarNotification("com.example", "com.example", id, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
    }
}
