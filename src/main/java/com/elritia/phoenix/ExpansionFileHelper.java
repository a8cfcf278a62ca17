/*
 * Decides whether the app's main expansion (.obb) file for the installed version code is present
 * and readable, and on Android 6.0+ runs the storage-read permission flow needed to reach it.
 * update() is meant to be polled and returns one of four status codes, while permissionResult()
 * must be fed each permission answer. The two share static flags: one automatic request is made on
 * the first poll, a rationale dialog may lead to one more request after a denial, and after that
 * update() reports ACCESS_NOT_PERMITTED. For example, deny, see the rationale, then deny again,
 * and update() returns ACCESS_NOT_PERMITTED.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class ExpansionFileHelper
{
    /**
     * Request code sent with every storage permission request this class makes.
     */
    public static final int GOOGLE_REQUEST_READ_EXTERNAL_STORAGE = 32496;

    /**
     * Results of update(): file readable; permission held or not needed but file absent or
     * unreadable; a request or rationale dialog is outstanding; permission refused and no further
     * prompt will be shown.
     */
    public static final int ACCESS_PERMITTED_FOUND = 0;
    public static final int ACCESS_PERMITTED_NOT_FOUND = 1;
    public static final int ACCESS_PERMISSION_REQUESTING = 2;
    public static final int ACCESS_NOT_PERMITTED = 3;

    /**
     * mInitialRequested blocks any further automatic request once the first one is denied,
     * mInitialRequest marks that the outstanding request is that first one, mRequested suppresses
     * the rationale after an answer, and mRequesting stops duplicate prompts while one is pending.
     */
    private static boolean mInitialRequested = false;
    private static boolean mInitialRequest = false;
    private static boolean mRequested = false;
    private static boolean mRequesting = false;

    public static int update()
    {
        // File already found and readable
        if (getExpansionFileExists())
            return ACCESS_PERMITTED_FOUND;

        // On Marshmallow+, check for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Besides checking, this can fire the single automatic request, which sets mRequesting
            // so the next poll returns ACCESS_PERMISSION_REQUESTING from the check below.
            if (isPermissionGranted())
                return ACCESS_PERMITTED_NOT_FOUND;

            if (mRequesting)
                return ACCESS_PERMISSION_REQUESTING;

            // Only reached after the automatic request was denied. The system's rationale answer
            // is consulted once, because the next result leaves mRequested true, this returns
            // false and update() ends at ACCESS_NOT_PERMITTED.
            if (shouldShowPermissionRationale())
            {
                mRequesting = true;
                showPermissionRationale();
                return ACCESS_PERMISSION_REQUESTING;
            }

            return ACCESS_NOT_PERMITTED;
        }

        // Older versions need no runtime permission
        return ACCESS_PERMITTED_NOT_FOUND;
    }

    /**
     * Only the first grant result is inspected. An empty array, such as a cancelled request, just
     * clears mRequesting and sets mRequested.
     */
    public static void permissionResult(String permissions[], int[] grantResults)
    {
        mRequesting = false;
        mRequested = true;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            // Request failed on first attempt, allow asking again
            if (mInitialRequest)
            {
                // Clearing mRequested lets shouldShowPermissionRationale ask the system again, and
                // mInitialRequested stops isPermissionGranted from repeating the automatic
                // request.
                mInitialRequested = true;
                mInitialRequest = false;
                mRequested = false;
            }
        }
    }

    private static boolean getExpansionFileExists(boolean main, int version)
    {
        String filePath = getExpansionFilePath(main, version);
        if (filePath == null)
            return false;

        File file = new File(filePath);
        // A file can exist yet be unreadable without permission. Returning false then sends
        // update() on to the permission checks.
        return file.exists() && file.canRead();
    }

    private static boolean getExpansionFileExists()
    {
        DCCore core = DCCore.getInstance();
        Application app = core.getApplication();
        PackageManager pmgr = app.getPackageManager();
        String packageName = app.getPackageName();
        PackageInfo info = null;
        try
        {
            info = pmgr.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        // Only the main file for the installed version code is checked. If the package lookup
        // fails, the file counts as missing.
        return getExpansionFileExists(true, info.versionCode);
    }

    private static String getExpansionFilePath(boolean main, int version)
    {
        // For version 12 this gives ".../Android/obb/<package>/main.12.<package>.obb".
        return getOBBDirectory() + (main ? "main." : "patch.") + version + "." + getPackageName() + ".obb";
    }

    private static String getPackageName()
    {
        DCCore core = DCCore.getInstance();
        return core.getApplication().getPackageName();
    }

    private static String getOBBDirectory()
    {
        // The trailing separator lets getExpansionFilePath append the file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "obb" + File.separator + getPackageName() + File.separator;
    }

    private static boolean isPermissionGranted()
    {
        // Before Android 6.0 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        DCCore core = DCCore.getInstance();
        final Activity activity = core.getActivity();
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Trigger explicit request on first attempt, once until it is answered
            if (!mInitialRequested && !mRequesting)
            {
                mRequesting = true;
                mInitialRequest = true;
                requestPermission();
            }
        }

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean shouldShowPermissionRationale()
    {
        // Once an answer has arrived and mRequested was not reset by a first-attempt denial, no
        // rationale is shown again.
        if (mRequested)
            return false;

        DCCore core = DCCore.getInstance();
        final Activity activity = core.getActivity();
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void showPermissionRationale()
    {
        DCCore core = DCCore.getInstance();
        final Activity activity = core.getActivity();
        // The dialog is built on the activity's UI thread, as Android views require.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                alert.setTitle("Permission Required");
                alert.setMessage("Storage access is required to access additional data for this app.");

                // Don't allow cancel
                alert.setCancelable(false);

                // Respond to the user press
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismiss the dialog
                        dialog.dismiss();

                        requestPermission();
                    }
                });

                // Show the alert dialog
                AlertDialog dialog = alert.create();
                // Cancelling is blocked in both builder and dialog, so the only way out is OK,
                // which issues the request whose answer clears mRequesting.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    private static void requestPermission()
    {
        DCCore core = DCCore.getInstance();
        final Activity activity = core.getActivity();
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GOOGLE_REQUEST_READ_EXTERNAL_STORAGE);
    }
}
