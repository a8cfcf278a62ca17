// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games;
import android.content.Intent; import com.google.android.gms.tasks.Task;
public interface LeaderboardsClient { Task<Void> submitScoreImmediate(String id, long score); Task<Intent> getAllLeaderboardsIntent(); Task<Intent> getLeaderboardIntent(String id); }
