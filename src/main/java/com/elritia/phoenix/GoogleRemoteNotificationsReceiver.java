/*
 * Turns an incoming push broadcast into an immediate local notification, using its "message" and
 * "app_data" extras, either of which may be null. Broadcasts with no intent or extras are ignored.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleRemoteNotificationsReceiver extends BroadcastReceiver
{
    private static final String DATA_KEY = "data";
    private static final String MESSAGE_KEY = "message";
    private static final String USER_DATA_KEY = "app_data";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String message = extras.getString(MESSAGE_KEY);
        String userData = extras.getString(USER_DATA_KEY);

        DMNotifications dm = null;

        DCCore core = DCCore.getInstance();
        if (core != null)
            dm = core.getDMNotifications();

        // Without a core instance or its notification helper, a helper is built from the
        // receiver's context so the notification can still be shown.
        if (dm == null)
            dm = new DMNotifications(context);

        dm.showNotificationNow("gcm_remote_notification", message, userData, true);
    }
}
