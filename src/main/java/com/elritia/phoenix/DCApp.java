package com.elritia.phoenix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Collects package name, label and version, and keeps the first version ever installed in shared
 * preferences.
 */
public class DCApp
{
    // Constants
    private static final String FIRST_VERSION_NAME = "FirstVersion";

    // Members
    private String mAppName = null;
    private String mCurrentVersion = null;
    private String mFirstVersion = null;
    private String mPackageName = null;

    ////////////////////////////////////////////////////////////////////////////
    public DCApp()
    {
        buildInfo();
    }

    ////////////////////////////////////////////////////////////////////////////
    public String getAppName()
    {
        return mAppName;
    }

    ////////////////////////////////////////////////////////////////////////////
    public String getCurrentVersion()
    {
        return mCurrentVersion;
    }

    ////////////////////////////////////////////////////////////////////////////
    public String getFirstVersion()
    {
        return mFirstVersion;
    }

    ////////////////////////////////////////////////////////////////////////////
    public String getPackageName()
    {
        return mPackageName;
    }

    ////////////////////////////////////////////////////////////////////////////
    private void buildInfo()
    {
        try
        {
            // Needs the core instance; called from buildModules, after createInstance has assigned
            // it.
            DCCore core = DCCore.getInstance();

            if (core == null)
            {
                // With no core every field stays null and native code is never told the first
                // version.
                return;
            }

            Application application = core.getApplication();

            // Get the package name
            mPackageName = application.getPackageName();

            // Get the PackageManager from the context
            Context context = application.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();

            // Get the package info from the PackageManager
            PackageInfo info = packageManager.getPackageInfo(mPackageName, 0);

            // Get the application info from the PackageManager
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mPackageName, 0);

            // Copy out all of the interesting info...
            mAppName = (String)packageManager.getApplicationLabel(applicationInfo);
            mCurrentVersion = info.versionName;

            // Get shared preferences to store the first version
            SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
            // An empty string means no first version has been stored yet.
            mFirstVersion = preferences.getString(FIRST_VERSION_NAME, "");

            // Have we never stored this before?
            if (mFirstVersion.isEmpty() == true)
            {
                // Store it for next time...
                mFirstVersion = mCurrentVersion;

                // Commit the version
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(FIRST_VERSION_NAME, mFirstVersion);
                // commit writes synchronously, so the value is on disk before native code receives
                // it.
                editor.commit();
            }

            // Push this back to native code...
            nativeInit(mFirstVersion);
        }
        catch (Exception e)
        {
        }
    }

    // Natives
    private native void nativeInit(String firstVersion);
}
