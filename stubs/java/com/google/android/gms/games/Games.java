// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games;
import android.app.Activity; import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
public final class Games { public static AchievementsClient getAchievementsClient(Activity a, GoogleSignInAccount g) { return null; } public static LeaderboardsClient getLeaderboardsClient(Activity a, GoogleSignInAccount g) { return null; } }
