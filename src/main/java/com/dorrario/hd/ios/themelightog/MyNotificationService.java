/*
 * Keeps the most recently posted status bar notification in a static field, which every new
 * posting overwrites, while removals are only logged.
 */
package com.dorrario.hd.ios.themelightog;

import android.annotation.TargetApi;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(18)
public class MyNotificationService extends NotificationListenerService {
    Context appContext;

    /**
     * Static, so it is shared by all instances and readable without a service reference; it stays
     * null until the first notification is posted.
     */
    static StatusBarNotification lastNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notificationData) {
        lastNotification = notificationData;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        Log.i("Msg", "Notification Removed");
    }
}
