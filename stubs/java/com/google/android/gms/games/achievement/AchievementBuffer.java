// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games.achievement;
public class AchievementBuffer { public int getCount() { return 0; } public Achievement get(int i) { return null; } }
