// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games;
import android.content.Intent; import com.google.android.gms.games.achievement.AchievementBuffer; import com.google.android.gms.tasks.Task;
public interface AchievementsClient { Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload); Task<Void> unlockImmediate(String id); Task<Boolean> incrementImmediate(String id, int steps); Task<Intent> getAchievementsIntent(); }
