/*
 * Application base that installs MultiDex once its base context is attached, so classes in
 * secondary dex files can load.
 */
package com.elritia.distinctivemultidex;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class DistinctiveApplication extends MultiDexApplication
{
    protected void attachBaseContext(Context ctx)
    {
        super.attachBaseContext(ctx);
        MultiDex.install(this);
    }
}
