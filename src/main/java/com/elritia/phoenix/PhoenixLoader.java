/*
 * Registers a factory with DCCore so that the core created later is a DCCoreGoogle.
 * PhoenixUnityActivity invokes it reflectively.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;

public class PhoenixLoader
{
    public static void doLoad()
    {
        DCCore.setInitializer(new DCCore.DCCoreInitializer()
        {
            @Override
            public DCCore init(Activity activity, Bundle bundle)
            {
                return new DCCoreGoogle(activity, bundle);
            }
        });
    }
}
