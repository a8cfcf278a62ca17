package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device currently has a connected network.
 */
public class DCReachability
{
    ////////////////////////////////////////////////////////////////////////////
    public DCReachability()
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    public boolean isReachable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)DCCore.getInstance()
            .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network, or one that is not connected yet, is unreachable
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }
}
