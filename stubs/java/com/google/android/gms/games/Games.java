// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in
// calls. The clients talk to PlayGamesServer, a plain stand-in of the Play Games server.
package com.google.android.gms.games;

import android.app.Activity;

import com.elritia.stubs.PlayGamesServer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games
{
    private Games()
    {
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return PlayGamesServer.playersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        return PlayGamesServer.achievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
    {
        return PlayGamesServer.leaderboardsClient(account);
    }
}
