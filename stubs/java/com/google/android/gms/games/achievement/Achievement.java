// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games.achievement;
public interface Achievement { int TYPE_STANDARD = 0; int TYPE_INCREMENTAL = 1; int STATE_UNLOCKED = 0; int STATE_REVEALED = 1; int STATE_HIDDEN = 2;
    String getAchievementId(); int getType(); int getState(); int getCurrentSteps(); int getTotalSteps(); }
