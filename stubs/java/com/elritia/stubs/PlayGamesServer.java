// Stand-in for the Play Games server (Play Games is not served); see the class comment.
package com.elritia.stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Games server behind the Play Games library stand-in
 * (com.google.android.gms.games). The game's achievements (ID, standard or incremental, total
 * steps) are set by the example or a test; per player (the signed-in account's ID, with the
 * account's display name) it keeps unlocks, steps and best scores (higher is better). Answers
 * are the served play-services-tasks Tasks; the UI calls answer an Intent for the screen.
 */
public final class PlayGamesServer
{
    public static final String ACTION_ACHIEVEMENTS = "com.elritia.stubs.playgames.ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARDS = "com.elritia.stubs.playgames.LEADERBOARDS";
    public static final String ACTION_LEADERBOARD = "com.elritia.stubs.playgames.LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    // the Play Games status codes of the failures answered here
    private static final int ACHIEVEMENT_UNKNOWN = 3001;
    private static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    private static final class Definition
    {
        final int type;
        final int totalSteps;

        Definition(int type, int totalSteps)
        {
            this.type = type;
            this.totalSteps = totalSteps;
        }
    }

    private static final class Progress
    {
        final Map<String, Integer> steps = new HashMap<String, Integer>();
        final Set<String> unlocked = new HashSet<String>();
        final Map<String, Long> bestScores = new HashMap<String, Long>();
    }

    private static final Map<String, Definition> sAchievements = new LinkedHashMap<String, Definition>();
    private static final Map<String, Progress> sPlayers = new HashMap<String, Progress>();

    private PlayGamesServer()
    {
    }

    /** Forgets the game's achievements and every player's progress. */
    public static synchronized void reset()
    {
        sAchievements.clear();
        sPlayers.clear();
    }

    /** type is Achievement.TYPE_STANDARD or TYPE_INCREMENTAL; totalSteps counts for incremental ones. */
    public static synchronized void addAchievement(String id, int type, int totalSteps)
    {
        sAchievements.put(id, new Definition(type, type == Achievement.TYPE_INCREMENTAL ? totalSteps : 0));
    }

    public static synchronized boolean isUnlocked(String playerId, String achievementId)
    {
        return progress(playerId).unlocked.contains(achievementId);
    }

    public static synchronized int getCurrentSteps(String playerId, String achievementId)
    {
        Integer steps = progress(playerId).steps.get(achievementId);
        return steps == null ? 0 : steps;
    }

    /** The player's best score on the leaderboard, or null when none was submitted. */
    public static synchronized Long getBestScore(String playerId, String leaderboardId)
    {
        return progress(playerId).bestScores.get(leaderboardId);
    }

    public static PlayersClient playersClient(final GoogleSignInAccount account)
    {
        return new PlayersClient()
        {
            @Override
            public Task<Player> getCurrentPlayer()
            {
                if (account == null || account.getId() == null)
                {
                    return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
                }
                return Tasks.<Player>forResult(new StandInPlayer(account.getId(), account.getDisplayName()));
            }
        };
    }

    public static AchievementsClient achievementsClient(GoogleSignInAccount account)
    {
        final String playerId = account.getId();

        return new AchievementsClient()
        {
            @Override
            public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
            {
                // forceReload is ignored here: every load reads the current definitions and this
                // player's progress, unlike the Play Games library, where the flag decides whether
                // cached data may be used.
                return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(achievements(playerId))));
            }

            @Override
            public Task<Void> unlockImmediate(String id)
            {
                synchronized (PlayGamesServer.class)
                {
                    Definition definition = sAchievements.get(id);
                    if (definition == null)
                    {
                        return Tasks.forException(new ApiException(new Status(ACHIEVEMENT_UNKNOWN)));
                    }
                    Progress progress = progress(playerId);
                    progress.unlocked.add(id);
                    progress.steps.put(id, definition.totalSteps);
                    return Tasks.forResult(null);
                }
            }

            @Override
            public Task<Boolean> incrementImmediate(String id, int numSteps)
            {
                synchronized (PlayGamesServer.class)
                {
                    Definition definition = sAchievements.get(id);
                    if (definition == null)
                    {
                        return Tasks.forException(new ApiException(new Status(ACHIEVEMENT_UNKNOWN)));
                    }
                    if (definition.type != Achievement.TYPE_INCREMENTAL)
                    {
                        return Tasks.forException(new ApiException(new Status(ACHIEVEMENT_NOT_INCREMENTAL)));
                    }
                    Progress progress = progress(playerId);
                    int steps = Math.min(getCurrentSteps(playerId, id) + numSteps, definition.totalSteps);
                    progress.steps.put(id, steps);
                    if (steps == definition.totalSteps)
                    {
                        progress.unlocked.add(id);
                    }
                    return Tasks.forResult(progress.unlocked.contains(id));
                }
            }

            @Override
            public Task<Intent> getAchievementsIntent()
            {
                return Tasks.forResult(new Intent(ACTION_ACHIEVEMENTS));
            }
        };
    }

    public static LeaderboardsClient leaderboardsClient(GoogleSignInAccount account)
    {
        final String playerId = account.getId();

        return new LeaderboardsClient()
        {
            @Override
            public Task<Void> submitScoreImmediate(String leaderboardId, long score)
            {
                synchronized (PlayGamesServer.class)
                {
                    Long best = getBestScore(playerId, leaderboardId);
                    // Higher always wins here. Play Games leaderboards can instead be set so that
                    // a lower score is better, but this stub has no per-leaderboard order, so a
                    // lower score is never kept as the best.
                    if (best == null || score > best)
                    {
                        progress(playerId).bestScores.put(leaderboardId, score);
                    }
                    return Tasks.forResult(null);
                }
            }

            @Override
            public Task<Intent> getAllLeaderboardsIntent()
            {
                return Tasks.forResult(new Intent(ACTION_LEADERBOARDS));
            }

            @Override
            public Task<Intent> getLeaderboardIntent(String leaderboardId)
            {
                return Tasks.forResult(new Intent(ACTION_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
            }
        };
    }

    private static synchronized List<Achievement> achievements(String playerId)
    {
        List<Achievement> list = new ArrayList<Achievement>();
        for (Map.Entry<String, Definition> entry : sAchievements.entrySet())
        {
            String id = entry.getKey();
            // Each achievement comes back as either STATE_UNLOCKED or STATE_REVEALED, never
            // STATE_HIDDEN. The real service can report hidden achievements, but the stub keeps no
            // hidden flag on a Definition.
            list.add(new StandInAchievement(id, entry.getValue().type, isUnlocked(playerId, id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                    getCurrentSteps(playerId, id), entry.getValue().totalSteps));
        }
        return list;
    }

    private static Progress progress(String playerId)
    {
        Progress progress = sPlayers.get(playerId);
        if (progress == null)
        {
            progress = new Progress();
            sPlayers.put(playerId, progress);
        }
        return progress;
    }

    private static final class StandInPlayer implements Player
    {
        private final String mId;
        private final String mName;

        StandInPlayer(String id, String name)
        {
            mId = id;
            mName = name;
        }

        public String getPlayerId()
        {
            return mId;
        }

        public String getDisplayName()
        {
            return mName;
        }
    }

    private static final class StandInAchievement implements Achievement
    {
        private final String mId;
        private final int mType;
        private final int mState;
        private final int mCurrentSteps;
        private final int mTotalSteps;

        StandInAchievement(String id, int type, int state, int currentSteps, int totalSteps)
        {
            mId = id;
            mType = type;
            mState = state;
            mCurrentSteps = currentSteps;
            mTotalSteps = totalSteps;
        }

        public String getAchievementId()
        {
            return mId;
        }

        public int getType()
        {
            return mType;
        }

        public int getState()
        {
            return mState;
        }

        public int getCurrentSteps()
        {
            return mCurrentSteps;
        }

        public int getTotalSteps()
        {
            return mTotalSteps;
        }
    }
}
