// Stand-in for the Play Games library (play-services-games is not served): only what the plug-in calls.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer
{
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        mAchievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount()
    {
        return mAchievements.size();
    }

    public Achievement get(int position)
    {
        return mAchievements.get(position);
    }

    /** The achievements are gone once released. */
    public void release()
    {
        mAchievements.clear();
    }
}
