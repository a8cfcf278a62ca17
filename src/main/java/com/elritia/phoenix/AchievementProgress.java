/*
 * Serializable holder for an achievement's type and its current and total step counts, all zero by
 * default.
 */
package com.elritia.phoenix;

import java.io.Serializable;

public class AchievementProgress implements Serializable
{
    private static final long serialVersionUID = 551883428709937745L;
    public int mType = 0;
    public int mCurrentStep = 0;
    public int mTotalStep = 0;
}
