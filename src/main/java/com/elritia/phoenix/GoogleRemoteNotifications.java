/*
 * Obtains a cloud-messaging registration ID, caches it in shared preferences together with the app
 * version code, and hands it to native code. The constructor, run on the first getInstance(),
 * reuses a stored ID for the current version or starts a background registration. Either way the
 * ID ends up in mPendingRegistrationID, which a polled update() persists, passes to
 * nativeProcessRegistrationID and clears. A stored ID is therefore re-delivered to native code
 * once per instance, and a version change forces a new registration.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleRemoteNotifications
{
    /**
     * Key of the sender ID in the metadata bundle supplied by DCCore.
     */
    private static final String SENDER_ID_KEY = "com.elritia.phoenix.GoogleRemoteNotifications.SenderID";

    /**
     * Preference keys. The ID is only trusted while the stored version code matches the running
     * one.
     */
    private static final String REGISTRATION_ID_NAME = "GCMRegistrationID";
    private static final String VERSION_CODE_NAME = "CurrentVersionCode";


    private static volatile GoogleRemoteNotifications sInstance = null;

    private GoogleCloudMessaging mGCM = null;
    /**
     * Written by the background registration thread and read by update(), hence volatile. null
     * means nothing is waiting to be delivered.
     */
    private volatile String mPendingRegistrationID = null;


    public static GoogleRemoteNotifications getInstance()
    {
        if (sInstance == null)
            sInstance = new GoogleRemoteNotifications();

        return sInstance;
    }

    private GoogleRemoteNotifications()
    {
        if (isSupported())
        {
            mGCM = GoogleCloudMessaging.getInstance(DCCore.getInstance().getActivity());

            // An empty result means the entry is missing or from another version code, so a fresh
            // ID is requested.
            if (getStoredRegistrationID().isEmpty())
                doRegistration();
            else
                mPendingRegistrationID = getStoredRegistrationID();
        }
    }

    public void update()
    {
        if (mPendingRegistrationID != null)
        {
            SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(VERSION_CODE_NAME, getCurrentVersionCode());
            editor.putString(REGISTRATION_ID_NAME, mPendingRegistrationID);
            // commit() writes synchronously, so the ID is saved before native code is told about
            // it.
            editor.commit();

            nativeProcessRegistrationID(mPendingRegistrationID);

            // Cleared so each ID is persisted and delivered once.
            mPendingRegistrationID = null;

        }
    }

    private void doRegistration()
    {
        // The AsyncTask is created and executed from the UI thread, since register() blocks on the
        // network.
        DCCore.runOnUiThread(new Runnable() 
        {
            public void run()
            {
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            String senderID = getSenderID();
                            mPendingRegistrationID = mGCM.register(senderID);
                        }
                        catch (Exception e)
                        {
                            // On failure mPendingRegistrationID stays null, so nothing is
                            // delivered, and this code makes no retry.
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    private boolean isSupported()
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(DCCore.getInstance().getApplication());
        return status == ConnectionResult.SUCCESS;
    }

    private String getSenderID()
    {
        Bundle metadata = DCCore.getInstance().getMetadataBundle();
        if (metadata == null)
            return "";

        return metadata.getString(SENDER_ID_KEY);
    }

    private String getStoredRegistrationID()
    {
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();

        // The Integer.MIN_VALUE default makes a missing entry differ from any real version code.
        int storedVersion = prefs.getInt(VERSION_CODE_NAME, Integer.MIN_VALUE);
        if (storedVersion != getCurrentVersionCode())
            return "";

        return prefs.getString(REGISTRATION_ID_NAME, "");
    }

    private int getCurrentVersionCode()
    {
        try
        {
            Activity activity = DCCore.getInstance().getActivity();
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // Lookup failure yields the same sentinel used as the missing-entry default.
            return Integer.MIN_VALUE;
        }
    }

    private native void nativeProcessRegistrationID(String id);
}
