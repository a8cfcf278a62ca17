package com.elritia.distinctivetouch;

public final class R
{
    private R()
    {
    }
}
