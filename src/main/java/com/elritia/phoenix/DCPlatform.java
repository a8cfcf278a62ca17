package com.elritia.phoenix;

/**
 * Hands the device's advertising ID to native code, or tells it that the ID is disabled.
 */
public class DCPlatform
{
    ////////////////////////////////////////////////////////////////////////////
    public DCPlatform()
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    public void enableAdvertisingID(String advertisingID)
    {
        nativeEnableAdvertisingID(advertisingID);
    }

    ////////////////////////////////////////////////////////////////////////////
    public void disableAdvertisingID()
    {
        nativeDisableAdvertisingID();
    }

    // Natives
    private native void nativeEnableAdvertisingID(String advertisingID);
    private native void nativeDisableAdvertisingID();
}
