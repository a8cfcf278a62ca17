/*
 * Core singleton that ties the Android activity to the native library. A subclass registers a
 * DCCoreInitializer with setInitializer. createInstance then calls it once: the constructor loads
 * the library, reads manifest metadata and starts native code, and buildModules creates the helper
 * modules. finishInitialisation must be called afterwards to create notifications and restore
 * saved time synchronisation. Lifecycle calls go to whichever modules exist and to native code,
 * and error reports that cannot be sent yet wait in a queue until doUpdate finds the app info and
 * HTTP manager available.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

abstract public class DCCore
{
    /**
     * Supplies the concrete DCCore; createInstance calls it once and keeps the result as the
     * singleton.
     */
    public interface DCCoreInitializer
    {
        DCCore init(Activity activity, Bundle metadataBundle);
    }

    /**
     * File name for the private preferences shared by the time-sync values and DCApp's
     * first-version record.
     */
    private static final String PREFERENCES_NAME = "Preferences";
    /**
     * These strings are stored keys. Renaming one orphans values saved under the old name, and
     * loadTimeSynchronicity then restores nothing until all three are stored again.
     */
    private static final String SYNC_TIME_NAME = "SyncTime";
    private static final String SYNC_RECEIVED_TIME_NAME = "SyncReceviedTime";
    private static final String SYNC_RECEIVED_STARTUP_TIME_NAME = "SyncReceivedStartupTime";

    /**
     * Volatile, so a value written on one thread is seen by others, such as the advertising-ID
     * thread that calls runOnUiThread.
     */
    private static volatile DCCoreInitializer   sInitializer = null;
    private static volatile DCCore               sInstance = null;

    private Activity                    mActivity = null;
    private boolean                     mHasStarted = false;
    private boolean                     mBackPressed = false;
    private Bundle                      mMetadataBundle = null;
    /**
     * Holds reports created before they could be sent; updateErrorReports flushes and clears it.
     */
    private ArrayList<ErrorReport>      mErrorReports = new ArrayList<ErrorReport>();

    protected DCPlatform                mDCPlatform = null;
    protected DCFile                    mDCFile = null;
    protected DCApp                     mDCApp = null;
    protected DCReachability            mDCReachability = null;
    protected DCHttpManager             mDCHttpManager = null;
    protected DMSocialServices          mDMSocialServices = null;
    protected DMNotifications           mDMNotifications = null;

    /**
     * An inner class, but it reads modules through the singleton rather than through its enclosing
     * instance.
     */
    private class ErrorReport
    {
        private static final String ERROR_REPORT_URL = "http://reports.example/reportruntimeerror";

        private String              mErrorCode;
        private String              mErrorDetail;

        private ErrorReport(String errorCode, String errorDetail)
        {
            mErrorCode = errorCode;
            mErrorDetail = errorDetail;
        }

        /**
         * True once both DCApp and DCHttpManager exist, which buildModules creates. It depends
         * only on global state, so every pending report gives the same answer.
         */
        public boolean canReport()
        {
            return (DCCore.getInstance().getDCApp() != null && DCCore.getInstance().getDCHttpManager() != null);
        }

        public void report()
        {
            if (!canReport())
            {
                return;
            }

            DCApp dcApp = DCCore.getInstance().getDCApp();

            String newLine = System.getProperty("line.separator");
            // The body is the package name, error code and detail, followed by labelled app,
            // version, device and OS lines, all joined with the platform line separator.
            String postData =
                dcApp.getPackageName() + newLine +
                mErrorCode + newLine +
                mErrorDetail + newLine +
                "App name: " + dcApp.getAppName() + newLine +
                "App version: " + dcApp.getCurrentVersion() + newLine +
                "Device name: " + Build.MANUFACTURER + " " + Build.MODEL + newLine +
                "OS: " + Build.VERSION.RELEASE;

            // getBytes with no argument encodes with the platform default charset.
            byte[] postDataBytes = postData.getBytes();

            // Send the report without waiting on any response
            DCCore.getInstance().getDCHttpManager().request(
                    ERROR_REPORT_URL,
                    DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(),
                    null,
                    postDataBytes,
                    30000,
                    null,
                    false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public DCCore(Activity activity, Bundle metadataBundle)
    {
        // Must run before nativeStart below and before any module calls a native method, or those
        // calls fail to link.
        System.loadLibrary("PhoenixUnity");

        mActivity = activity;

        // Get package manager...
        PackageManager pm = activity.getPackageManager();

        // See if we can get some metadata
        if (pm != null)
        {
            ApplicationInfo appInfo = null;

            try
            {
                // If this lookup fails, the metadata bundle stays null.
                appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (Exception e)
            {
                appInfo = null;
            }

            // Did we get the metadata we were looking for?
            if (appInfo != null)
            {
                // metaData itself is null when the manifest declares no meta-data entries.
                mMetadataBundle = appInfo.metaData;
            }
        }

        // Start phoenix code...
        nativeStart();
    }

    protected static void setInitializer(DCCoreInitializer initializer)
    {
        sInitializer = initializer;
    }

    public static DCCore getInstance()
    {
        return sInstance;
    }

    public static DCCore createInstance(Activity activity, Bundle metadataBundle) throws Exception
    {
        // A second call returns the existing instance and ignores its arguments.
        if (sInstance != null)
        {
            return sInstance;
        }

        // Was an initializer set?
        if (sInitializer == null)
        {
            throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
        }

        // Build the instance...
        sInstance = sInitializer.init(activity, metadataBundle);
        // sInstance is assigned before buildModules because the DCFile and DCApp constructors
        // reach the core through getInstance.
        sInstance.buildModules();
        return sInstance;
    }

    /**
     * Silently drops the runnable when there is no instance or activity yet.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        if (sInstance == null)
        {
            return;
        }

        Activity activity = sInstance.getActivity();

        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(runnable);
    }

    ////////////////////////////////////////////////////////////////////////////
    public Application getApplication()
    {
        return getActivity().getApplication();
    }

    ////////////////////////////////////////////////////////////////////////////
    public Activity getActivity()
    {
        return mActivity;
    }

    ////////////////////////////////////////////////////////////////////////////
    public Bundle getMetadataBundle()
    {
        return mMetadataBundle;
    }

    ////////////////////////////////////////////////////////////////////////////
    public void doUpdate()
    {
        // Social services update first, then any queued error reports are retried.
        Activity activity = getActivity();

        if (mDMSocialServices != null)
        {
            mDMSocialServices.update(activity);
        }

        updateErrorReports();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void newIntent(Activity activity, Intent newIntent)
    {
        // Does nothing until finishInitialisation has created notifications; pause and resume skip
        // them in the same way.
        if (mDMNotifications != null)
        {
            mDMNotifications.newIntent(activity, newIntent);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void saveInstanceState(Bundle outState)
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    public void start(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.start(activity);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void stop(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.stop(activity);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void pause(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.pause(activity);
        }

        if (mDMNotifications != null)
        {
            mDMNotifications.pause(activity);
        }

        // Native pause runs after the modules are paused, and resume likewise tells native code
        // last.
        nativePause();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void resume(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.resume(activity);
        }

        if (mDMNotifications != null)
        {
            mDMNotifications.resume(activity);
        }

        nativeResume();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void destroy(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.destroy(activity);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void resetTimer()
    {
        nativeResetTimer();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.activityResult(requestCode, resultCode, data);
        }
    }

    public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    public SharedPreferences getSharedPreferences()
    {
        // Every caller gets the same file, since the call always goes through the singleton's
        // application.
        return DCCore.getInstance().getApplication()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getPlatformName()
    {
        return "Unknown";
    }

    ////////////////////////////////////////////////////////////////////////////
    public DCPlatform getDCPlatform()
    {
        return mDCPlatform;
    }

    ////////////////////////////////////////////////////////////////////////////
    public DCFile getDCFile()
    {
        return mDCFile;
    }

    ////////////////////////////////////////////////////////////////////////////
    public DCApp getDCApp()
    {
        return mDCApp;
    }

    ////////////////////////////////////////////////////////////////////////////
    public DCReachability getDCReachability()
    {
        return mDCReachability;
    }

    public DCHttpManager getDCHttpManager()
    {
        return mDCHttpManager;
    }

    ////////////////////////////////////////////////////////////////////////////
    public DMSocialServices getDMSocialServices()
    {
        return mDMSocialServices;
    }

    ////////////////////////////////////////////////////////////////////////////
    public DMNotifications getDMNotifications()
    {
        return mDMNotifications;
    }

    ////////////////////////////////////////////////////////////////////////////
    public void buildModules()
    {
        // Each module is created only if it is still null, so a subclass can install its own
        // first. DCHttpManager comes last, so sendErrorReport queues reports until it exists.
        if (mDCPlatform == null)
        {
            mDCPlatform = new DCPlatform();
        }

        if (mDCFile == null)
        {
            mDCFile = new DCFile();
        }

        if (mDCApp == null)
        {
            mDCApp = new DCApp();
        }

        if (mDCReachability == null)
        {
            mDCReachability = new DCReachability();
        }

        if (mDCHttpManager == null)
        {
            mDCHttpManager = new DCHttpManager();
        }
    }

    /**
     * Notifications are built from the launching intent's action and extras and resumed at once.
     * Saved time sync is then pushed to native code.
     */
    public void finishInitialisation()
    {
        // Set up notifications from the launching intent
        Activity activity = getActivity();
        Intent i = activity.getIntent();
        mDMNotifications = new DMNotifications(activity, i.getAction(), i.getExtras());
        mDMNotifications.resume(activity);

        loadTimeSynchronicity();
    }

    public void sendErrorReport(String errorCode, String errorDetail)
    {
        ErrorReport errorReport = new ErrorReport(errorCode, errorDetail);

        // Sends the report at once when possible; otherwise it waits in the queue for doUpdate.
        if (errorReport.canReport())
        {
            errorReport.report();
        }
        else
        {
            mErrorReports.add(errorReport);
        }
    }

    public void storeTimeSynchronicity(double receivedTime, double receivedStartupTime, double syncTime)
    {
        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        // The casts truncate toward zero, so 1234.9 is stored as 1234. apply writes
        // asynchronously.
        editor.putLong(SYNC_RECEIVED_TIME_NAME, (long)receivedTime);
        editor.putLong(SYNC_RECEIVED_STARTUP_TIME_NAME, (long)receivedStartupTime);
        editor.putLong(SYNC_TIME_NAME, (long)syncTime);
        editor.apply();
    }

    /**
     * With all three keys removed, the next loadTimeSynchronicity restores nothing.
     */
    public void resetTimeSynchronicity()
    {
        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        editor.remove(SYNC_RECEIVED_TIME_NAME);
        editor.remove(SYNC_RECEIVED_STARTUP_TIME_NAME);
        editor.remove(SYNC_TIME_NAME);
        editor.apply();
    }

    private void loadTimeSynchronicity()
    {
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        // All three values must be present; a partial set is ignored rather than loaded with the
        // zero defaults.
        if (sharedPreferences.contains(SYNC_RECEIVED_TIME_NAME) &&
            sharedPreferences.contains(SYNC_RECEIVED_STARTUP_TIME_NAME) &&
            sharedPreferences.contains(SYNC_TIME_NAME))
        {
            long receivedTime = sharedPreferences.getLong(SYNC_RECEIVED_TIME_NAME, 0);
            long receivedStartupTime = sharedPreferences.getLong(SYNC_RECEIVED_STARTUP_TIME_NAME, 0);
            long syncTime = sharedPreferences.getLong(SYNC_TIME_NAME, 0);
            // The longs widen back to doubles for the native call.
            nativeLoadTimeSynchronicity(receivedTime, receivedStartupTime, syncTime);
        }
    }

    private void updateErrorReports()
    {
        if (mErrorReports.isEmpty())
        {
            return;
        }

        // Check if we have the ability to report
        for (int i = 0; i < mErrorReports.size(); ++i)
        {
            // If any report cannot be sent, the whole flush stops, so reports go out together or
            // not at all.
            if (!mErrorReports.get(i).canReport())
            {
                return;
            }
        }

        // Start reporting and then clear
        for (int i = 0; i < mErrorReports.size(); ++i)
        {
            mErrorReports.get(i).report();
        }

        // The queue is cleared only after every report has been handed to the HTTP manager.
        mErrorReports.clear();
    }

    // Natives
    private native void nativeStart();
    private native void nativeResetTimer();
    private native void nativePause();
    private native void nativeResume();
    private native void nativeLoadTimeSynchronicity(double receivedTime, double receivedStartupTime, double sync);
}
