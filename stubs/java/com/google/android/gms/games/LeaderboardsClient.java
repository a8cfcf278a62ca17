// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface LeaderboardsClient
{
    Task<Void> submitScoreImmediate(String leaderboardId, long score);
    Task<Intent> getAllLeaderboardsIntent();
    Task<Intent> getLeaderboardIntent(String leaderboardId);
}
