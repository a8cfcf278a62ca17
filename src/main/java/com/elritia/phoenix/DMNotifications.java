package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Schedules, stores and shows local notifications, and hands tapped or expired ones to the native
 * side; pending alarms are kept in a private file so they survive the process being restarted.
 */
public class DMNotifications
{
    private static final boolean DEBUG = false;
    private static final String PENDING_NOTIFICATIONS_FILENAME = "pending.not";
    
    // values that we'll load from the application meta-data
    private static final String LAUNCH_ACTIVITY_KEY = "com.elritia.phoenix.DMNotifications.LaunchActivity";
    private static final String SMALL_ICON_KEY  = "com.elritia.phoenix.DMNotifications.SmallNotificationIcon";
    private static final String LARGE_ICON_KEY = "com.elritia.phoenix.DMNotifications.LargeNotificationIcon";

    // default values if we don't find any meta-data values
    private static final String DEFAULT_SMALL_ICON = "ic_notification";
    private static final String DEFAULT_LARGE_ICON = "ic_notification_large";

    // for local notifications
    private static final String LOCAL_NOTIFY_ACTION_NAME  = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
    private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
    private static final String ALARM_NOTIFY_ACTION_NAME  = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
    private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
    private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
    private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
    
    // the request code used to identify our notifications intents
    private static final int REQUEST_CODE = 0x0002F8CD;
    
    private static final String CHANNEL_ID = "PhoenixUnity";
    
    /**
     * Keyed by identifier; scheduling again under a pending identifier keeps its id (see
     * getNotificationID), so the new alarm replaces the earlier one.
     */
    private Map<String, StoredNotification> mNotifications;
    private Context                         mContext;
    private int                             mSmallNotificationIconResource;
    private int                             mLargeNotificationIconResource;
    private String                          mStartupActivity;
    private String                          mStartupNotificationID;
    private String                          mStartupUserData;
    private boolean                         mStartupRemote;
    private boolean                         mActive;

    public DMNotifications(Context context)
    {
        logMsg("DMNotifications.<init>(" + context + ")");
        
        mNotifications = null;
        mContext = null;
        mSmallNotificationIconResource = 0;
        mLargeNotificationIconResource = 0;
        mStartupActivity = null;
        mStartupNotificationID = null;
        mStartupUserData = null;
        mStartupRemote = false;
        mActive = false;
        
        // save a reference to the context, since we'll need it to do just about anything with notifications
        mContext = context;
        
        // The map must exist before loadNotifications, because cancelNotification and
        // saveNotifications use it; without meta-data this empty map stays and nothing is
        // restored.
        mNotifications = new HashMap<String, StoredNotification>();

        // read the package name
        String packageName = mContext.getPackageName();

        // read the localized resources
        Resources res = mContext.getResources();

        // read the package manager so we can access our meta-data
        PackageManager packageManager = context.getPackageManager();
        
        ApplicationInfo appInfo = null;
        if (packageManager != null)
        {
	        // loading the app info includes the GET_META_DATA flag which includes our application meta-data
	        try {appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);}
	        catch (Exception e) {appInfo = null;}
        }
        
        if ( (appInfo != null) && (appInfo.metaData != null) )
        {
            // get the desired launch activity
            mStartupActivity = appInfo.metaData.getString(LAUNCH_ACTIVITY_KEY);
            
            // get the id of the desired small icon resource
            String smallIcon = appInfo.metaData.getString(SMALL_ICON_KEY);
            if (smallIcon == null)
            {
                smallIcon = DEFAULT_SMALL_ICON;
            }
            // getIdentifier returns 0 when no drawable of that name exists, so a missing icon
            // leaves the resource id at 0.
            mSmallNotificationIconResource = res.getIdentifier(smallIcon, "drawable", packageName);
            
            // get the id of the desired large icon resource
            String largeIcon = appInfo.metaData.getString(LARGE_ICON_KEY);
            if (largeIcon == null)
            {
                largeIcon = DEFAULT_LARGE_ICON;
            }
            mLargeNotificationIconResource = res.getIdentifier(largeIcon, "drawable", packageName);
            
            // restore any notifications that may have been pending when we were suspended
            loadNotifications();
        }
    }

    public DMNotifications(Context context, String startupAction, Bundle startupBundle)
    {
        // The channel is created after the shared constructor, so any notification posted while
        // loading pending ones comes before the channel exists; the alarm receiver uses the
        // one-argument constructor and never creates it.
        this(context); // call the other constructor to load the things that are static to the application

        logMsg("DMNotifications.<init>(" + context + ", " + startupAction + ", " + startupBundle + ")");

        // create the notification channel that our notifications are posted to
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            getNotificationManager().createNotificationChannel(channel);
        }

        // first, process the startup bundle
        processBundle(startupBundle, startupAction);

        // hand the notifications that expired while we were closed to the native side (processBundle took the startup one out)
        deliverExpiredNotifications();

        // now we can initialize our native side
        nativeInit();
    }

    public void showNotificationNow(String identifier, String body, String userData, boolean isRemote)
    {
        logMsg("DMNotifications.showNotificationNow(" + identifier + ", " + body + ", " + userData + "); mActive = " + mActive);
        
        // While active the notification goes only to the native side and nothing is posted to the
        // tray.
        if (mActive)
        {
            // we're running, so hand the notification straight to the native side
            if (userData != null)
            {
                // send stuff through our native stuff
                if (isRemote) {nativeReceiveRemoteNotification(userData);}
                else          {nativeReceiveLocalNotification(identifier, userData);}
            }
            else
            {
            	// send through nulls;
            	if (isRemote) {nativeReceiveRemoteNotification(null);}
                else          {nativeReceiveLocalNotification(identifier, null);}
            }
        }
        else
        {
            // create the notification builder with the essentials
            NotificationCompat.Builder builder = getNotificationBuilder(identifier, body, userData, isRemote);

            // now pop it out in the notification manager and display it
            getNotificationManager().notify(identifier, 0, builder.build());
        }
    }

    public void showNotificationAtUnixTime(String identifier, long desiredTime, String body, String userData)
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + desiredTime + ", " + body + ", " + userData + ")");

        // create a unique integer for this notification
        int id = getNotificationID(identifier);

        // schedule and store this notification
        showNotificationAtUnixTime(identifier, desiredTime, body, userData, id);
    }

    // internal version of the desiredUnixTime version that takes a specific id (used by the deserializer)
    public void showNotificationAtUnixTime(String identifier, long desiredTime, String body, String userData, int id)
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + desiredTime + ", " + body + ", " + userData + ", " + id + ")");

        // prepare the notification intent that will fire as an alarm
        PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData, id);

        // set the alarm
        AlarmManager alarmManager = getAlarmManager();
        // set() lets the system defer the alarm on newer platforms, so delivery time is not exact.
        alarmManager.set(AlarmManager.RTC_WAKEUP, desiredTime, pendingIntent);

        // store this notification for later
        storeNotification(identifier, desiredTime,
                          body, userData, id, pendingIntent);
    }

    public void showNotificationAtTime(String identifier, long desiredTime, String body, String userData)
    {
        logMsg("DMNotifications.showNotificationAtTime(" + identifier + ", " + desiredTime + ", " + body + ", " + userData + ")");

        // offset the time to Jan 1 1970 (unix epoch)
        long unixTime = FromDistinctiveEpoch(desiredTime);

        // convert the unix time from seconds to milliseconds
        unixTime *= 1000;

        // now set the notification relative to the unix time
        showNotificationAtUnixTime(identifier, unixTime, body, userData);
    }

    public void showNotificationDelayed(String identifier, long delaySeconds, String body, String userData)
    {
        // create a unique integer for this notification
        int id = getNotificationID(identifier);

        logMsg("DMNotifications.showNotificationDelayed(" + identifier + ", " + delaySeconds + ", " + body + ", " + userData + ")");

        // convert the delay from seconds to milliseconds
        delaySeconds *= 1000;

        // the alarm fires delaySeconds from now
        long desiredTime = System.currentTimeMillis() + delaySeconds;

        // prepare the notification intent that will fire as an alarm
        PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData, id);

        // set the alarm
        AlarmManager alarmManager = getAlarmManager();
        alarmManager.set(AlarmManager.RTC_WAKEUP, desiredTime, pendingIntent);

        // store this notification for later
        storeNotification(identifier, desiredTime,
                          body, userData, id, pendingIntent);
    }

    public void cancelNotification(String identifier)
    {
        logMsg("DMNotifications.cancelNotification(" + identifier + ")");

        // see if we have this specific notification
        if (mNotifications.containsKey(identifier))
        {
            // remove it's associated notification
            StoredNotification snot = mNotifications.get(identifier);
            // After a reload the entry has a PendingIntent only because showNotificationAtUnixTime
            // rebuilds it; the field is transient and is not restored from the file.
            if (snot.mPendingIntent != null)
            {
                AlarmManager alarmManager = getAlarmManager();
                alarmManager.cancel(snot.mPendingIntent);
            }

            // also, clear any notifications in the tray
            NotificationManager notificationManager = getNotificationManager();
            notificationManager.cancel(identifier, 0);

            // remove the notification from our global list
            mNotifications.remove(identifier);
        }
        else
        {
            // we don't have this notification; could already exist in the tray though, so try removing anything
            // pending there
            NotificationManager notificationManager = getNotificationManager();
            notificationManager.cancel(identifier, 0);
        }

        // save out the changes
        saveNotifications();
    }

    public void cancelAllNotifications()
    {
        logMsg("DMNotifications.cancelAllNotifications()");

        // loop through each stored notification and cancel it's alarm
        for (String key : mNotifications.keySet())
        {
            // get the next notification and it's pending intent
            StoredNotification snot = mNotifications.get(key);

            // cancel it's pending stuff
            AlarmManager alarmManager = getAlarmManager();
            // Loops over the live key set, so it must not remove entries itself; the map is
            // cleared after the loop.
            alarmManager.cancel(snot.mPendingIntent);
            
            NotificationManager notificationManager = getNotificationManager();
            notificationManager.cancel(key, 0);
        }

        // clear the list
        mNotifications.clear();

        // save out the changes
        saveNotifications();
    }
    
    public void processStartup()
    {
        logMsg("DMNotifications.processStartup()");
        
        // do we have a notification we were started up with?
        if (mStartupNotificationID != null)
        {
            // hand the startup notification to the native side
            if (mStartupUserData != null)
            {
                // send stuff through our native stuff
                if (mStartupRemote) {nativeReceiveRemoteNotification(mStartupUserData);}
                else                {nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData);}
            }
            else
            {
            	// send through nulls;
            	if (mStartupRemote) {nativeReceiveRemoteNotification(null);}
                else                {nativeReceiveLocalNotification(mStartupNotificationID, null);}
            }
            
            // now clear them out since we processed them (so we don't process them again if suspend/resume occurs)
            mStartupNotificationID = null;
            mStartupUserData = null;
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------
    // Activity Lifecycle methods
    // ---------------------------------------------------------------------------------------------------------------------
    
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Extras are checked for null first, because processBundle would otherwise treat an empty
     * launch as a notification with a null identifier.
     */
    public void newIntent(Activity activity, Intent intent)
    {
        // are we really a notification with any userdata?
        if (intent == null) {return;}
        Bundle extras = intent.getExtras();
        if (extras == null) {return;}
        
        // yes, we are, so process it
        processBundle(extras, intent.getAction());
    }
    
    public void pause(Activity activity)
    {
        logMsg("DMNotifications.pause(" + activity + ")");
            
        // we're no longer active
        mActive = false;
    }

    /**
     * Delivery of a startup notification waits until the native side can receive it.
     */
    public void resume(Activity activity)
    {
        logMsg("DMNotifications.resume(" + activity + ")");
        
        // we're now active
        mActive = true;
        
        // now process any startup notifications (they may have happened during a suspension)
        processStartup();
    }


    // ---------------------------------------------------------------------------------------------------------------------
    // Housekeeping methods
    // ---------------------------------------------------------------------------------------------------------------------
    
    // convert from Distinctive epoch (Jan 1, 2001) to Unix epoch (Jan 1, 1970) as seconds
    private static final long SECONDS_TO_DISTINCTIVE_EPOCH = 978307200;
    /**
     * The offset is the seconds from Jan 1 1970 to Jan 1 2001; e.g. 100 becomes 978307300.
     */
    private static long FromDistinctiveEpoch(long distinctiveTime) {return (distinctiveTime + SECONDS_TO_DISTINCTIVE_EPOCH);}
    
    // logging is disabled
    private static void logMsg(String msg)
    {
    }
    
    /**
     * A non-null bundle always overwrites the startup fields, even when it has no identifier, and
     * then cancels that identifier.
     */
    private void processBundle(Bundle bundle, String action)
    {
        logMsg("DMNotifications.processBundle(" + bundle + ", " + action + ")");
        
        // are we really a notification with any userdata?
        if (bundle == null) {return;}
        
        // yes, we are, so get the identifier, userdata, and local/remote-ness
        mStartupNotificationID = bundle.getString(IDENTIFIER_KEY);
        mStartupUserData = bundle.getString(USER_DATA_KEY);
        // The remote flag comes from the intent action alone; any other action counts as local.
        mStartupRemote = REMOTE_NOTIFY_ACTION_NAME.equals(action);
        
        // immediately remove this from our stored notifications since we're processing it (if the notification
        // bar still has the notification, then it should also be removed)
        cancelNotification(mStartupNotificationID);
    }

    /**
     * Each store rewrites the whole file, so the file always mirrors the map after every change.
     */
    private void storeNotification(String identifier, long desiredTime,
                                   String body, String userData, int id,
                                   PendingIntent pendingIntent)
    {
        logMsg("DMNotifications.storeNotification(" + identifier + ", " + body + ", " + userData + ", " + id + ", " + pendingIntent + ")");

        // store the notification in our global map using the passed in parameters
        StoredNotification snot = new StoredNotification();
        snot.mDesiredTime = desiredTime; // absolute unix time in milliseconds
        snot.mBody = body;
        snot.mUserData = userData;
        snot.mID = id;
        snot.mPendingIntent = pendingIntent;

        // add the notification to our map of currently pending notifications
        mNotifications.put(identifier, snot);

        // save out the changes
        saveNotifications();
    }

    private void loadNotifications()
    {
        // create the notification map
        mNotifications = new HashMap<String, StoredNotification>();

        try
        {
            // open a file input stream to read the saved settings
            FileInputStream fis = mContext.openFileInput(PENDING_NOTIFICATIONS_FILENAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
	        HashMap<String, StoredNotification> notifications = (HashMap<String, StoredNotification>)ois.readObject();
            mNotifications = notifications;

            // get the current clock time
            long now = System.currentTimeMillis();

            // go through all existing notifications and reschedule the ones that have not expired; expired ones stay
            // pending until the game's start delivers them, since a receiver's process has no native side to take them
            for (String key : new ArrayList<String>(mNotifications.keySet()))
            {
                // get the current notification
                StoredNotification snot = mNotifications.get(key);

                // see if this notification has not expired yet
                if (snot.mDesiredTime >= now)
                {
                    // not yet, so add this alarm back to our alarm manager
                    showNotificationAtUnixTime(key, snot.mDesiredTime, snot.mBody, snot.mUserData, snot.mID);
                }
            }

            // close the file
            ois.close();
            fis.close();
        }
        catch (Exception e)
        {
        }
    }

    private void deliverExpiredNotifications()
    {
        // get the current clock time
        long now = System.currentTimeMillis();

        // deliver and remove any that have expired (iterate over a copy of the keys since they are removed from the map)
        for (String key : new ArrayList<String>(mNotifications.keySet()))
        {
            // get the current notification
            StoredNotification snot = mNotifications.get(key);

            // see if this notification has expired
            if (snot.mDesiredTime < now)
            {
                if (snot.mUserData != null)
                {
                    // yes, it's expired, so send it up the native interface
	                    nativeReceiveLocalNotification(key, snot.mUserData);
                }
                else
                {
                    	// send through nulls;
                    nativeReceiveLocalNotification(key, null);
                }

                // remove it from our list of notifications
                cancelNotification(key);
            }
        }
    }

    /**
     * A pending identifier keeps its id, so its alarm is replaced; a new one takes the clock's
     * milliseconds, stepped past the ids in use, since one frame may schedule several.
     */
    private int getNotificationID(String identifier)
    {
        if (mNotifications.containsKey(identifier)) {return mNotifications.get(identifier).mID;}
        Set<Integer> ids = new HashSet<Integer>();
        for (StoredNotification snot : mNotifications.values()) {ids.add(snot.mID);}
        int id = (int)System.currentTimeMillis();
        while (ids.contains(id)) {id++;}
        return id;
    }

    private void saveNotifications()
    {
        try
        {
            // save out the notifications
            FileOutputStream fos = mContext.openFileOutput(PENDING_NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The PendingIntent is transient, so only time, body, user data and id are written.
            oos.writeObject(mNotifications);
            oos.close();
            fos.close();
        }
        catch (Exception e)
        {
        }
    }

    private NotificationCompat.Builder getNotificationBuilder(String identifier, String body, String userData, boolean isRemote)
    {
        logMsg("DMNotifications.getNotificationBuilder(" + identifier + ", " + body + ", " + userData + ", " + isRemote + ")");

        // create the notification builder with the essentials
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        builder.setSmallIcon(mSmallNotificationIconResource);
        // A large icon is only decoded when its resource was found; the small icon is set even
        // when its id is 0.
        if (mLargeNotificationIconResource != 0)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
        }
        builder.setContentTitle(getAppFullName());
        builder.setContentText(body);
        builder.setTicker(body);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT); 

        // add the pending intent to handle the user clicking on the notification
        PendingIntent immediatePendingIntent = getImmediatePendingIntent(identifier, userData, isRemote);
        builder.setContentIntent(immediatePendingIntent);

        return builder;
    }

    private PendingIntent getImmediatePendingIntent(String identifier, String userData, boolean isRemote)
    {
        logMsg("DMNotifications.getImmediatePendingIntent(" + identifier + ", " + userData + ", " + isRemote + ")");

        // this intent gets launched by the operating system when the user taps on the notification in the Notification Drawer;
        // it launches the activity named in the meta-data (mStartupActivity is set to the string name of that activity);
        // it has a specified action (either local or remote notification), and if we were passed an identifier or userdata,
        // we add that to the extras of the intent
        try
        {
        	// If mStartupActivity is null or the class is missing, the exception yields a null
        	// content intent, so tapping does nothing.
        	Class activityClass = Class.forName(mStartupActivity);
        	Intent intent = new Intent(mContext, activityClass);
            intent.setAction(isRemote ? REMOTE_NOTIFY_ACTION_NAME : LOCAL_NOTIFY_ACTION_NAME);
            if (identifier != null)
            {
                intent.putExtra(IDENTIFIER_KEY, identifier);
            }
            if (userData != null)
            {
                intent.putExtra(USER_DATA_KEY, userData);
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;

            // The request code follows the identifier, as the tray does, so each notification keeps its own extras.
            int requestCode = (identifier != null) ? identifier.hashCode() : REQUEST_CODE;
            return PendingIntent.getActivity(mContext, requestCode, intent, flags);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private PendingIntent getAlarmPendingIntent(String identifier, String body, String userData, int id)
    {
        logMsg("DMNotifications.getAlarmPendingIntent(" + identifier + ", " + body + ", " + userData + ")");

        // this intent gets launched by our AlarmManager when the alarm designated in showNotificationAtUnixTime() goes off;
        // it's sole purpose is to catch this alarm and post a notification into the Notification Drawer; this is aimed
        // at the DMNotificationsAlarmReceiver class which will get to process this and do exactly that
        Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
        intent.setAction(ALARM_NOTIFY_ACTION_NAME);
        if (identifier != null)
        {
            intent.putExtra(IDENTIFIER_KEY, identifier);
        }
        if (body != null)
        {
            intent.putExtra(BODY_KEY, body);
        }
        if (userData != null)
        {
            intent.putExtra(USER_DATA_KEY, userData);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code is the per-notification id, which keeps the alarm intents of different
        // notifications apart.
        return PendingIntent.getBroadcast(mContext, id, intent, flags);
    }
    
    private String getAppFullName()
    {
        // meta-data key holding the full application name
        final String APP_FULL_NAME_KEY = "com.elritia.phoenix.AppNameFull";

        // obtain the application info structure
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String applicationName;

        try
        {
            packageManager = mContext.getPackageManager();
            if (packageManager == null) {return null;}

            applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // The cast assumes the label is a String; any exception here makes the title null.
            applicationName = (String)packageManager.getApplicationLabel(applicationInfo);
        }
        catch (Exception e)
        {
            return null;
        }

        try
        {
            // get the application name from the meta-data; if it exists there, use that instead
            Bundle b = applicationInfo.metaData;
            if (b != null)
            {
                String fullName = b.getString(APP_FULL_NAME_KEY);
                if (fullName != null)
                {
                    return fullName;
                }
            }
        }
        catch (Exception e) {}

        return applicationName;
    }
    
    private NotificationManager getNotificationManager()
    {
        return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    private AlarmManager getAlarmManager()
    {
        return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private static class StoredNotification implements Serializable
    {
        /**
         * Fixed so that files written before field changes can still be read; changing fields
         * without care makes loadNotifications drop everything.
         */
        private static final long serialVersionUID = -6825080636586755497L;

        public long           mDesiredTime;     // desired time to fire
        public String         mBody;            // the body of the notification
        public String         mUserData;        // any extra user data
        public int            mID;              // our unique id
        public transient PendingIntent mPendingIntent;   // our pending intent

        public StoredNotification()
        {
            mDesiredTime = 0;
            mBody = null;
            mUserData = null;
            mID = 0;
            mPendingIntent = null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Native methods
    // ---------------------------------------------------------------------------------------------------------------------

    private native void nativeInit();
    private native void nativeReceiveRemoteNotification(String userdata);
    private native void nativeReceiveLocalNotification(String identifier, String userdata);
}
