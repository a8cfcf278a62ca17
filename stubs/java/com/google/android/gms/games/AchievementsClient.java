// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public interface AchievementsClient
{
    Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload);
    Task<Void> unlockImmediate(String id);
    Task<Boolean> incrementImmediate(String id, int numSteps);
    Task<Intent> getAchievementsIntent();
}
