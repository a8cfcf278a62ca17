// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix;
public abstract class DTSocialScores { protected native void nativeLeaderboardTableCallback(int scope, String[] names, long[] scores, long[] ranks); }
