/*
 * Google flavour of the core. It installs the Google social services before the base modules and
 * creates the Google store at finishInitialisation. It adds store, remote-notification and
 * expansion-file handling to the base update, activity-result and permission paths. It also checks
 * the advertising ID on a background thread and reports the outcome to DCPlatform on the UI
 * thread.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DCCoreGoogle extends DCCore
{
    public DCCoreGoogle(Activity activity, Bundle metadataBundle)
    {
        super(activity, metadataBundle);
    }

    @Override
    public void doUpdate()
    {
        // The store is optional here; it exists only once finishInitialisation has created it.
        if (DDStoreGoogle.getInstance() != null)
        {
            DDStoreGoogle.getInstance().update();
        }

        GoogleRemoteNotifications.getInstance().update();

        super.doUpdate();
    }

    @Override
    public void buildModules()
    {
        // Set before super.buildModules so that the base null checks keep this instance.
        if (mDMSocialServices == null)
        {
            mDMSocialServices = new DMSocialServicesGoogle();
        }

        super.buildModules();
    }

    public void finishInitialisation()
    {
        // The store is created first, so it exists before the base finishInitialisation runs and
        // before later doUpdate calls.
        DDStoreGoogle.createInstance();

        checkAdvertisingID();

        super.finishInitialisation();
    }

    @Override
    public void resume(Activity activity)
    {
        super.resume(activity);
    }

    @Override
    public void destroy(Activity activity)
    {
        super.destroy(activity);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        if (DDStoreGoogle.getInstance() != null)
        {
            DDStoreGoogle.getInstance().activityResult(requestCode, resultCode, data);
        }

        super.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the storage read request is handled; other codes are ignored, and the base method
        // is not called.
        if (requestCode == ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE)
        {
            ExpansionFileHelper.permissionResult(permissions, grantResults);
        }
    }

    /**
     * Runs on a new thread because getAdvertisingIdInfo blocks and must not run on the main
     * thread. Each outcome is posted back through DCCore.runOnUiThread.
     */
    private void checkAdvertisingID()
    {
        final DCPlatform dcPlatform = this.getDCPlatform();
        final Runnable disableRunnable = new Runnable()
        {
            public void run()
            {
                dcPlatform.disableAdvertisingID();
            }
        };

        Runnable advertisingIdTask = new Runnable()
        {
            public void run()
            {
                AdvertisingIdClient.Info info = null;

                try
                {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(DCCoreGoogle.this.getActivity());
                }
                catch (IOException e)
                {
                    DCCore.runOnUiThread(disableRunnable);
                    return;
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    DCCore.runOnUiThread(disableRunnable);
                    return;
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    DCCore.runOnUiThread(disableRunnable);
                    return;
                }

                // Reached only when no exception was caught above, since each catch disables the
                // ID and returns.
                final String advertID = info.getId();

                // A user who limits ad tracking gets the ID disabled, just as when it is
                // unavailable.
                if (info.isLimitAdTrackingEnabled() == false)
                {
                    DCCore.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            dcPlatform.enableAdvertisingID(advertID);
                        }
                    });
                }
                else
                {
                    DCCore.runOnUiThread(disableRunnable);
                }
            }
        };

        // No handle is kept; the thread ends once it has posted its result.
        Thread advertisingIdThread = new Thread(advertisingIdTask);
        advertisingIdThread.start();
    }

    public String getPlatformName()
    {
        return "Google";
    }
}
