// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games;

public interface Player
{
    String getPlayerId();
    String getDisplayName();
}
