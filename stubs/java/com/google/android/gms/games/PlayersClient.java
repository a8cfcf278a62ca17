// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface PlayersClient
{
    Task<Player> getCurrentPlayer();
}
