package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// receives the alarms scheduled by DMNotifications and shows the corresponding notification
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
    /**
     * These strings must match the ones in DMNotifications exactly, or the extras written into the
     * alarm intent will not be found here.
     */
    private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
    private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
    private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
    private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";

    @Override 
    public void onReceive(Context context, Intent intent)
    {
        // we should have intent extras
        if (intent == null) {return;}
        Bundle extras = intent.getExtras();
        if (extras == null) {return;}

        // from our intent, get the identifier, body text, and userdata (if any)
        String identifier = extras.getString(IDENTIFIER_KEY);
        String body = extras.getString(BODY_KEY);
        String userData = extras.getString(USER_DATA_KEY);

        // use the running DMNotifications if there is one, otherwise create a new one to show the notification
        boolean isRemote = REMOTE_NOTIFY_ACTION_NAME.equals(intent.getAction());
        DCCore dcCore = DCCore.getInstance();
        DMNotifications dmNotifications = (dcCore != null) ? dcCore.getDMNotifications() : null;
        if (dmNotifications == null)
        {
            // With no running instance this builds a fresh one, which also reloads and reschedules
            // the stored file before posting to the tray.
            dmNotifications = new DMNotifications(context);
        }
        dmNotifications.showNotificationNow(identifier, body, userData, isRemote);

        // the active game has taken it, so it is no longer pending
        if (dmNotifications.isActive()) {dmNotifications.cancelNotification(identifier);}
    }
}
