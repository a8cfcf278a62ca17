package com.elritia.phoenix;

/**
 * Base class for platform scores objects (achievements and leaderboards). The engine holds the
 * object from the native setup in the constructor and calls the subclass's public methods.
 */
public abstract class DTSocialScores
{
    // native initialization function
    private native void nativeInit();

    // native function called by derived classes to hand a leaderboard table to the engine
    protected native void nativeLeaderboardTableCallback(int scope, String[] names, long[] scores, long[] ranks);

    public DTSocialScores()
    {
        // initialize the native side
        nativeInit();
    }
}
