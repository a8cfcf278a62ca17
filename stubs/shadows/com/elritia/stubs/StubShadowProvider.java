// Part of the stand-ins: resets the Robolectric shadows and the Play Games server between tests.
package com.elritia.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric resets shadow state between tests only through ShadowProviders (found through
 * META-INF/services), so this one calls the @Resetter methods of the stand-in shadows. It names
 * no packages to instrument and no shadows: those stay on robolectric.properties' shadows= line.
 */
public class StubShadowProvider implements ShadowProvider
{
    @Override
    public void reset(ClassTracker classTracker)
    {
        ShadowGooglePlayServicesUtil.reset();
        ShadowAdvertisingIdClient.reset();
        ShadowGoogleSignInClient.reset();
        PlayGamesServer.reset();
    }

    @Override
    public String[] getProvidedPackageNames()
    {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows()
    {
        return Collections.emptyList();
    }
}
