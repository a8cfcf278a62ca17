/*
 * Base for a social-services backend: construction initializes the native side, the lifecycle and
 * activity-result hooks default to no-ops, and subclasses implement the scoring queries and report
 * sign-in changes through the two protected native callbacks.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

public abstract class DMSocialServices
{
    // native initialization function
    private native void nativeInit();

    // native function called by derived classes to signal change in sign-in status
    protected native void nativeScoringSignedIn();
    protected native void nativeScoringSignedOut();

    /**
     * Because a superclass constructor runs first, nativeInit executes before any subclass field
     * initializer or constructor body.
     */
    public DMSocialServices()
    {
        // initialize the native side
        nativeInit();
    }

    /**
     * Each hook does nothing here, so a subclass overrides only the ones it needs.
     */
    public void start(Activity activity)    {}
    public void stop(Activity activity)     {}
    public void pause(Activity activity)    {}
    public void resume(Activity activity)   {}
    public void update(Activity activity)   {}
    public void destroy(Activity activity)  {}

    public void activityResult(int requestCode, int responseCode, Intent intent)    {}

    // scoring methods
    public abstract boolean isScoringSupported();
    public abstract boolean isScoringSigningIn();
    public abstract boolean isScoringSignedIn();
    public abstract void scoringSignIn(boolean isUserInteraction);
    public abstract void scoringSignOut();
    public abstract String getScoringLastPlayerID();
    public abstract String getScoringCurrentPlayerID();
    public abstract String getScoringCurentPlayerDisplayName();
}
