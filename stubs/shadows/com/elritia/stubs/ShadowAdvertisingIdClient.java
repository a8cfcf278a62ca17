// Stand-in for the Play services app's advertising ID service on the Robolectric device; see the class comment.
package com.elritia.stubs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.UUID;

/**
 * Stand-in for the Play services app's advertising ID service on the Robolectric device: the
 * device's advertising ID, made once per device, and its limit-ad-tracking setting; while Play
 * services are not available (ShadowGooglePlayServicesUtil) the lookup fails as the real one does.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient
{
    private static String sAdvertisingId = null;
    private static volatile boolean sLimitAdTracking = false;

    public static synchronized String getDeviceAdvertisingId()
    {
        if (sAdvertisingId == null)
        {
            sAdvertisingId = UUID.randomUUID().toString();
        }
        return sAdvertisingId;
    }

    public static void setLimitAdTrackingEnabled(boolean limitAdTracking)
    {
        sLimitAdTracking = limitAdTracking;
    }

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException
    {
        int availability = ShadowGooglePlayServicesUtil.getAvailability();
        if (availability != ConnectionResult.SUCCESS)
        {
            throw new GooglePlayServicesNotAvailableException(availability);
        }
        return new AdvertisingIdClient.Info(getDeviceAdvertisingId(), sLimitAdTracking);
    }

    @Resetter
    public static synchronized void reset()
    {
        sAdvertisingId = null;
        sLimitAdTracking = false;
    }
}
