package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps achievement and leaderboard progress in memory and in per-player local files, and pushes
 * it to Google Play Games when a client exists. Local progress survives offline play and is
 * reconciled with the server after sign-in.
 */
public class DTSocialScoresGoogle extends DTSocialScores
{
    /**
     * File names are the prefix plus the current player ID, for example GPSAchievement_ followed
     * by the ID. Before any sign-in the ID is the last stored one or empty.
     */
    private static final String                         LOCAL_ACHIEVEMENT_FILENAME_PREFIX       = "GPSAchievement_";
    private static final String                         LOCAL_LEADERBOARD_FILENAME_PREFIX       = "GPSScores_";

    private DMSocialServicesGoogle                      mDMSocialServices                       = null;

    /**
     * Runs when the server achievement list loads. It copies server state into mAchievements, then
     * pushes any local progress that is ahead of the server or missing from it.
     */
    private OnSuccessListener<AnnotatedData<AchievementBuffer>> mLoadAchievements               = new OnSuccessListener<AnnotatedData<AchievementBuffer>>() 
    {
        @Override
        public void onSuccess(AnnotatedData<AchievementBuffer> achievements)
        {
            // if we got some
            if (achievements != null)
            {
                // check to see if loading worked ok
                try
                {
                    // if it did...
                    AchievementBuffer   buffer = achievements.get();
                    if (buffer != null)
                    {
                        // ...swap achievements
                        for(int i = 0; i < buffer.getCount(); i++)
                        {
                            // Standard achievements are stored as 0 or 1 out of 1, so the ratio
                            // math below works the same as for incremental ones.
                            Achievement achievement = buffer.get(i);
                            AchievementProgress dt_achievement = new AchievementProgress();

                            // setup achievement
                            dt_achievement.mType = achievement.getType();			// standard or incremental achievement?

                            // if this is a standard achievement...
                            if (dt_achievement.mType == Achievement.TYPE_STANDARD)
                            {
                                // ...score...0 = locked, 1 = completed
                                dt_achievement.mCurrentStep = ((achievement.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0);
                                dt_achievement.mTotalStep = 1;
                            }
                            // ...else is this is an incremental achievement...
                            else
                            {
                                // ...set as is
                                dt_achievement.mCurrentStep = achievement.getCurrentSteps();
                                dt_achievement.mTotalStep = achievement.getTotalSteps();
                            }

                            // get achievement id
                            String achievementName = achievement.getAchievementId();

                            // add to global achievements
                            mAchievements.put(achievementName, dt_achievement);

                            // add to local achievements in case its newer
                            AchievementProgress dt_cached_achievement = mLocalAchievements.get(achievementName);
                            if (dt_cached_achievement != null)
                            {
                                // Compares progress as fractions because the step totals can
                                // differ. For example, local 3/10 is 0.3 against server 2/10 at
                                // 0.2, which resends 30 percent.
                                float   localProgress = (float)dt_cached_achievement.mCurrentStep / dt_cached_achievement.mTotalStep;
                                float   serverProgress = (float)dt_achievement.mCurrentStep / dt_achievement.mTotalStep;

                                if (localProgress > serverProgress)
                                {
                                    // The fraction is turned back into a whole percent, rounded
                                    // up so that it maps back to at least the local steps, to
                                    // match setAchievementProgress's input.
                                    setAchievementProgress(achievementName, (int) Math.ceil(dt_cached_achievement.mCurrentStep * 100.0 / dt_cached_achievement.mTotalStep));
                                }
                            }
                            else
                            {
                                // add to locals
                                mLocalAchievements.put(achievementName, dt_achievement);
                                // Achievements seen only on the server are written locally so
                                // later offline progress has a baseline.
                                saveLocalAchievements();
                            }
                        }
                        buffer.release();

                        // Local entries the server did not list are replayed as percentages, for
                        // example 5 of 20 steps gives 25. Their placeholder starts from the local
                        // copy, so this records them in mAchievements and sends no steps.
                        for (Map.Entry<String, AchievementProgress> entry: mLocalAchievements.entrySet())
                        {
                            String id = entry.getKey();
                            AchievementProgress progress = entry.getValue();
                            if (!mAchievements.containsKey(id))
                            {
                                // Divides by the stored total. The entries created by the setters
                                // get a total of 100 on their first sync, so this divides by 100
                                // for them.
                                setAchievementProgress(id, ( progress.mCurrentStep * 100) / progress.mTotalStep);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // couldn't load achievements for some reason
                }
            }
        }
    };

    private AchievementsClient                          mAchievementsClient             = null;
    private LeaderboardsClient mLeaderboardsClient      = null;

    /**
     * Holds the server view. It is filled by the load and also seeded with placeholder entries for
     * IDs set before any load: the saved local progress, or else 0 out of 100, incremental.
     */
    private HashMap<String, AchievementProgress>        mAchievements;
    /**
     * Holds the locally persisted view, saved whenever it changes.
     */
    private HashMap<String, AchievementProgress>        mLocalAchievements;
    private HashMap<String, Long>                   mLocalLeaderboards;

    public DTSocialScoresGoogle(DMSocialServicesGoogle dmSocialServices)
    {
        super();

        // set DM reference
        mDMSocialServices = dmSocialServices;

        // init hashmaps
        mAchievements = new HashMap<String, AchievementProgress>();
        // Both load methods below replace these maps. They are created here only so they are never
        // null.
        mLocalAchievements = new HashMap<String, AchievementProgress>();
        mLocalLeaderboards = new HashMap<String, Long>();
        // load local scores
        loadLocalLeaderboardScores();

        // load achievements
        loadLocalAchievements();
    }

    public void onSignInSucceeded()
    {
        // if we're not actually signed in...
        if (mDMSocialServices.isScoringSignedIn() == false)
        {
            // ...jobs a goodun
            return;
        }
        // The clients stay null without an account, and every push and UI method then returns
        // early.
        GoogleSignInAccount account = mDMSocialServices.getAccount();
        if (account != null)
        {
            Activity activity = DCCore.getInstance().getActivity();
            mAchievementsClient = Games.getAchievementsClient(activity, account);
            mLeaderboardsClient = Games.getLeaderboardsClient(activity, account);
        }
        // Check to see if our local achievements are from the last user on this device. If they differ then load
        // this user's own local files instead, and drop the last user's server view
        String       currentPlayerID = mDMSocialServices.getScoringCurrentPlayerID();
        String       lastPlayerID = mDMSocialServices.getScoringLastPlayerID();

        // starts as empty on fresh installs
        if (!lastPlayerID.isEmpty() && lastPlayerID.compareTo(currentPlayerID) != 0)
        {
            // assume we're starting a new user
            mAchievements = new HashMap<String, AchievementProgress>();
            loadLocalAchievements();
            loadLocalLeaderboardScores();
        }

        // get latest achievements
        syncAchievements();

        // sync leaderboards with the server
        syncScores();
    }

    public void onSignInFailed()
    {
        // we're not doing anything with this yet
    }

    /**
     * Shows the achievements screen only when signed in and the client exists. Otherwise it does
     * nothing without any message.
     */
    public void showAchievements()
    {
        // if we're not actually signed in...
        if (mDMSocialServices.isScoringSignedIn() == false)
        {
            // ...jobs a goodun
            return;
        }

        if (mAchievementsClient == null)
        {
            return;
        }

        mAchievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(@NonNull Task<Intent> task) {
                if(task.isSuccessful())
                {
                    Intent i = task.getResult();
                    DCCore.getInstance().getActivity().startActivityForResult(i, 9002);   // 9002 is the RC_ACHIEVEMENT_UI request code currently. Maybe we should have access to this from the service?
                }
            }
        });
    }

    /**
     * Returns a whole percent rounded down, for example 7 of 10 gives 70, and 0 for IDs not known.
     */
    public int getAchievementProgress(String achievementName)
    {
        // get achievement if we have it
        AchievementProgress dt_achivement = mAchievements.get(achievementName);
        if (dt_achivement != null)
        {
            // return current rate
            return (dt_achivement.mCurrentStep * 100) / dt_achivement.mTotalStep;
        }

        return 0;
    }

    /**
     * Written under the current player ID at the time of the call. Failures are ignored, so
     * progress may stay memory-only.
     */
    private void saveLocalAchievements()
    {
        try
        {
            String playerID = mDMSocialServices.getScoringCurrentPlayerID();

            String file_name = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + playerID;

            FileOutputStream fileOutputStream = DCCore.getInstance().getApplication().openFileOutput(file_name, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(mLocalAchievements);
            objectOutputStream.close();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            // don't care if we failed
        }
    }

    /**
     * Records completion locally even while signed out, like setAchievementProgress, and unlocks
     * on the server only when the client exists.
     */
    public void completeAchievement(String achievementName)
    {
        AchievementProgress dt_achievement_local = mLocalAchievements.get(achievementName);
        AchievementProgress dt_achievement = mAchievements.get(achievementName);

        boolean save_locals = false;

        // if we haven't got an achivement
        if (dt_achievement_local == null)
        {
            // create a new achivement
            dt_achievement_local = new AchievementProgress();

            // add
            mLocalAchievements.put(achievementName, dt_achievement_local);

            // need to save
            save_locals = true;
        }


        if (dt_achievement == null)
        {
            dt_achievement = new AchievementProgress();
            dt_achievement.mCurrentStep = 0;
            dt_achievement.mTotalStep = 100;
            // Incremental, with 100 steps so progress maps one-to-one to percent.
            dt_achievement.mType = Achievement.TYPE_INCREMENTAL;

            mAchievements.put(achievementName, dt_achievement);
        }

        // if the local copy differs from the server copy
        if (	(dt_achievement_local.mType != dt_achievement.mType) ||
                (dt_achievement_local.mCurrentStep != dt_achievement.mCurrentStep) ||
                (dt_achievement_local.mTotalStep != dt_achievement.mTotalStep)	)
        {
            dt_achievement_local.mType = dt_achievement.mType;
            dt_achievement_local.mCurrentStep = dt_achievement.mCurrentStep;
            dt_achievement_local.mTotalStep = dt_achievement.mTotalStep;

            save_locals = true;
        }

        // Marks both copies complete, so a repeat call finds them equal and does not unlock again.
        if (dt_achievement_local.mCurrentStep != dt_achievement_local.mTotalStep)
        {
            dt_achievement_local.mCurrentStep = dt_achievement.mCurrentStep = dt_achievement_local.mTotalStep;

            if (mAchievementsClient != null)
            {
                mAchievementsClient.unlockImmediate(achievementName);
            }

            save_locals = true;
        }

        // if we need to save locals
        if (save_locals)
        {
            saveLocalAchievements();
        }
    }

    /**
     * Records progress locally even while signed out, and pushes it only when the client exists.
     * Percentages above 100 are capped by the min below.
     */
    public void setAchievementProgress(String achievementName, int percentComplete)
    {
        AchievementProgress dt_achievement_local = mLocalAchievements.get(achievementName);
        AchievementProgress dt_achievement = mAchievements.get(achievementName);

        boolean save_locals = false;

        // if we haven't got an achivement
        if (dt_achievement_local == null)
        {
            // create a new achivement
            dt_achievement_local = new AchievementProgress();

            // add
            mLocalAchievements.put(achievementName, dt_achievement_local);
            save_locals = true;
        }

        if (dt_achievement == null)
        {
            dt_achievement = new AchievementProgress();
            dt_achievement.mCurrentStep = 0;
            dt_achievement.mTotalStep = 100;
            dt_achievement.mType = Achievement.TYPE_INCREMENTAL;

            // A saved local copy (save_locals is still false) seeds the placeholder, so the reset
            // below does not lose its progress before the server has loaded.
            if (!save_locals)
            {
                dt_achievement.mType = dt_achievement_local.mType;
                dt_achievement.mCurrentStep = dt_achievement_local.mCurrentStep;
                dt_achievement.mTotalStep = dt_achievement_local.mTotalStep;
            }

            mAchievements.put(achievementName, dt_achievement);
        }

        // if the local copy differs from the server copy
        if (	(dt_achievement_local.mType != dt_achievement.mType) ||
                (dt_achievement_local.mCurrentStep != dt_achievement.mCurrentStep) ||
                (dt_achievement_local.mTotalStep != dt_achievement.mTotalStep)	)
        {
            dt_achievement_local.mType = dt_achievement.mType;
            dt_achievement_local.mCurrentStep = dt_achievement.mCurrentStep;
            dt_achievement_local.mTotalStep = dt_achievement.mTotalStep;

            save_locals = true;
        }

        // if this is a standard achievement...
        if (dt_achievement_local.mType == Achievement.TYPE_STANDARD)
        {
            // if we're now complete...
            if (percentComplete >= 100)
            {
                // ...unlock now
                dt_achievement_local.mCurrentStep = dt_achievement.mCurrentStep = dt_achievement_local.mTotalStep;

                if (mAchievementsClient != null)
                {
                    mAchievementsClient.unlockImmediate(achievementName);
                }
                save_locals = true;
            }
        }
        else
        {
            // get the steps we want to go up by
            int steps = ((dt_achievement_local.mTotalStep * percentComplete) / 100) - dt_achievement_local.mCurrentStep;

            // if this is an actual change...
            if (steps > 0)
            {
                // ...do calc work
                dt_achievement_local.mCurrentStep = dt_achievement.mCurrentStep = Math.min(dt_achievement_local.mCurrentStep + steps, dt_achievement_local.mTotalStep);

                if (mAchievementsClient != null)
                {
                    mAchievementsClient.incrementImmediate(achievementName, steps);
                }

                save_locals = true;
            }
        }

        // if we need to save locals
        if (save_locals)
        {
            saveLocalAchievements();
        }
    }

    public void syncAchievements()
    {
        if (mAchievementsClient != null)
        {
            // Passing true asks the server for fresh data instead of cached data. The result
            // arrives asynchronously in mLoadAchievements.
            mAchievementsClient.load(true).addOnSuccessListener(mLoadAchievements);
        }
    }

    public void syncScores()
    {
        // not sure we need to load scores
    }


    public void showLeaderboards()
    {
        // if we're not actually signed in...
        if (mDMSocialServices.isScoringSignedIn() == false)
        {
            // ...jobs a goodun
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        mLeaderboardsClient.getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(@NonNull Task<Intent> task) {
                if(task.isSuccessful())
                {

                    Intent i = task.getResult();
                    DCCore.getInstance().getActivity().startActivityForResult(i,9002);   // 9002 is the RC_LEADERBOARD_UI request code currently. Maybe we should have access to this from the service?
                }
            }
        });
    }

    public void showLeaderboard(String leaderboardName)
    {
        // if we're not actually signed in...
        if (mDMSocialServices.isScoringSignedIn() == false)
        {
            // ...jobs a goodun
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        mLeaderboardsClient.getLeaderboardIntent(leaderboardName).addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(@NonNull Task<Intent> task) {
                if(task.isSuccessful()) {
                    Intent i = task.getResult();
                    DCCore.getInstance().getActivity().startActivityForResult(i,9002);   // 9002 is the RC_LEADERBOARD_UI request code currently. Maybe we should have access to this from the service?
                }
            }
        });

    }

    public long getLeaderboardRank(String leaderboardName)
    {
        return -1;
    }

    /**
     * Returns only the best score stored locally for that board, or 0 when there is none.
     */
    public long getLeaderboardScore(String leaderboardName)
    {
        // default return value
        long score = 0;

        // get local leaderboard score
        Long local_score = mLocalLeaderboards.get(leaderboardName);
        if (local_score != null)
        {
            score = local_score;
        }

        return score;
    }

    /**
     * The local best only ever goes up. Every submitted score is still sent to the server when
     * signed in, even a lower one.
     */
    public void submitLeaderboardScore(String leaderboardName, long score)
    {
        Long local_score = mLocalLeaderboards.get(leaderboardName);

        if (local_score == null || score > local_score)
        {
            mLocalLeaderboards.put(leaderboardName, score);
            saveLocalLeaderboardScores();
        }
        // if we're not actually signed in...
        if (mDMSocialServices.isScoringSignedIn() == false)
        {
            // ...jobs a goodun
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        mLeaderboardsClient.submitScoreImmediate(leaderboardName,score);
    }

    /**
     * Always answers the engine straight away with empty results, and no server query is made.
     */
    public void getLeaderboardTable(String leaderboardName, int scope, int timespan, int page)
    {
        nativeLeaderboardTableCallback(scope, null, null, null);
    }

    /**
     * A missing or unreadable file leaves an empty map, because the failed read never replaces the
     * fresh one.
     */
    private void loadLocalAchievements()
    {
        mLocalAchievements = new HashMap<String, AchievementProgress>();

        try
        {
            String playerID = mDMSocialServices.getScoringCurrentPlayerID();

            String file_name = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + playerID;

            FileInputStream fileInputStream = DCCore.getInstance().getApplication().openFileInput(file_name);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            mLocalAchievements =  (HashMap<String, AchievementProgress>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        }
        catch (Exception e)
        {
            // file must not exist, just create empty hashmap
        }
    }

    /**
     * A missing or unreadable file leaves an empty map, because the failed read never replaces the
     * fresh one.
     */
    private void loadLocalLeaderboardScores()
    {
        mLocalLeaderboards = new HashMap<String, Long>();

        try
        {
            String playerID = mDMSocialServices.getScoringCurrentPlayerID();

            String file_name = LOCAL_LEADERBOARD_FILENAME_PREFIX + playerID;

            FileInputStream fileInputStream = DCCore.getInstance().getApplication().openFileInput(file_name);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            mLocalLeaderboards =  (HashMap<String, Long>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        }
        catch (Exception e)
        {
            // file must not exist, just create empty hashmap
        }
    }

    /**
     * Written under the current player ID. Write failures are ignored.
     */
    private void saveLocalLeaderboardScores()
    {
        try
        {
            String playerID = mDMSocialServices.getScoringCurrentPlayerID();

            String file_name = LOCAL_LEADERBOARD_FILENAME_PREFIX + playerID;

            FileOutputStream fileOutputStream = DCCore.getInstance().getApplication().openFileOutput(file_name, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(mLocalLeaderboards);
            objectOutputStream.close();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            // don't care if we failed
        }
    }
}
