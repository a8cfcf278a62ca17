// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T mData;

    public AnnotatedData(T data)
    {
        mData = data;
    }

    public T get()
    {
        return mData;
    }
}
