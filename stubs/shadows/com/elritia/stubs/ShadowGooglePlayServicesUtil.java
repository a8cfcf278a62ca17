// Stand-in for the Play services app's state (its availability) on the Robolectric device; see the class comment.
package com.elritia.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play services app's state on the Robolectric device: the availability check
 * answers the device's state (available unless a test sets another ConnectionResult code). Every
 * other method of GooglePlayServicesUtil stays real.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil
{
    private static volatile int sAvailability = ConnectionResult.SUCCESS;

    public static void setAvailability(int connectionResult)
    {
        sAvailability = connectionResult;
    }

    public static int getAvailability()
    {
        return sAvailability;
    }

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context)
    {
        return sAvailability;
    }

    @Resetter
    public static void reset()
    {
        sAvailability = ConnectionResult.SUCCESS;
    }
}
