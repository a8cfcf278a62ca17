/*
 * Passes the activity's AssetManager to native code once, on construction; the DCCore instance
 * must already be set.
 */
package com.elritia.phoenix;

import android.content.res.AssetManager;

public class DCFile
{
    public DCFile()
    {
        nativeInit(DCCore.getInstance().getActivity().getAssets());
    }

    // Natives
    private native void nativeInit(AssetManager assetManager);
}
