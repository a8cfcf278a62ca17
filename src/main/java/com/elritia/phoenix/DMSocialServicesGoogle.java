package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Player;

/**
 * Bridges the engine's social-services layer to Google Play Games. Support is rechecked on
 * construction, on every resume and at most once a minute from update, and the sign-in helper is
 * created only once a check succeeds.
 */
public class DMSocialServicesGoogle extends DMSocialServices implements GameServicesHelper.GameHelperListener
{
    private static final String 							GOOGLE_PLAY_APP_ID_METADATA_NAME			= "com.google.android.gms.games.APP_ID";
    private static final int    						CONNECTION_FAILURE_RESOLUTION_REQUEST 		= 9000;

    /**
     * Sixty seconds, in milliseconds. With a last check at time T, update runs the next recheck at
     * the first call where the clock reads T + 60000 or later.
     */
    private static final long 							CONNECTION_RECHECK_WAIT_TIME 				= 60 * 1000;

    /**
     * Stays null until a support check passes. Every method that uses it checks for null first, so
     * with no Play Services all sign-in calls do nothing.
     */
    private GameServicesHelper mHelper 									= null;
    private DTSocialScoresGoogle 						mDTSocialScores 							= null;

    private boolean           							mIsSigningIn 								= false;
    private boolean            							mIsSupported 								= false;
    /**
     * Starts as SUCCESS so the first failure found always differs from it and gets its dialog and
     * error report. The same failure code is not reported again on later checks.
     */
    private int        									mLastConnectionResult 						= ConnectionResult.SUCCESS;
    /**
     * Zero makes the first update recheck right away, but the constructor's own check sets this
     * before any update runs.
     */
    private long       									mLastCheckTime 								= 0;

    /**
     * Set on the sign-in callback and cleared by the next update, which is where the engine is
     * told about sign-in.
     */
    private boolean 									mNotifySignInOnUpdate 						= false;

    /**
     * Preferences key for the last signed-in player ID. The scores object compares against it to
     * detect a change of user.
     */
    public static final String LAST_ID_KEY_NAME = "GameServices_LastID";

    public DMSocialServicesGoogle()
    {
        // The support check has to run before the scores object is built, because that object
        // loads its local files under the current player ID.
        super();

        // check for support immediately - don't wait for first resume
        recheckForSupport();

        // create new scores object used for sending achievements / highscores etc
        mDTSocialScores = new DTSocialScoresGoogle(this);
    }

    public void resume(Activity activity)
    {
        super.resume(activity);

        // when we get a resume event, make sure we recheck for support...this way if the service was disabled / connection lost, we don't get the warnings anymore
        // e.g. if we're coming back from a settings screen
        recheckForSupport();
    }

    public void start(Activity activity)
    {
        super.start(activity);

        // The helper may not exist yet if Play Services was unavailable at construction.
        if (mHelper != null)
        {
            // start session with helper
            mHelper.onStart(activity);
        }
    }

    public void stop(Activity activity)
    {
        super.stop(activity);
    }

    /**
     * Runs the deferred sign-in notice, then the periodic support recheck.
     */
    public void update(Activity activity)
    {
        super.update(activity);

        if (mNotifySignInOnUpdate)
        {
            // Cleared before calling the engine, so the notice is sent once per sign-in.
            mNotifySignInOnUpdate = false;

            // notify native that we're signed in
            nativeScoringSignedIn();
        }

        // if it's been a while since we last recheck...
        if ((System.currentTimeMillis() - mLastCheckTime) >= CONNECTION_RECHECK_WAIT_TIME)
        {
            // ...recheck for support
            recheckForSupport();
        }
    }

    /**
     * Forwards results so the helper can finish a sign-in that needed the resolution screen.
     */
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        super.activityResult(requestCode, resultCode, data);

        if (mHelper != null)
        {
            // pass the activity result onto the helper
            mHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any exception from the helper is swallowed, and the caller gets null.
     */
    public GoogleSignInClient getClient()
    {
        try
        {
            if (mHelper != null)
            {
                return mHelper.getClient();
            }
        }
        catch (Exception e) { }

        return null;
    }

    /**
     * Any exception from the helper is swallowed, and the caller gets null.
     */
    public GoogleSignInAccount getAccount()
    {
        try
        {
            if (mHelper != null)
            {
                return mHelper.getAccount();
            }
        }
        catch (Exception e) { }

        return null;
    }

    //
    // Get the current player.  Return null if not a valid player.
    //
    public Player getCurrentPlayer()
    {
        try
        {
            if (mHelper != null)
            {
                return mHelper.getPlayer();
            }
        }
        catch (Exception e) { }

        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Scoring Virtual Functions:
    //

    // Get the name of the current player. Return empty string "" if not signed in or valid name.
    public String getScoringCurentPlayerDisplayName()
    {
        Player   player = getCurrentPlayer();

        if (player != null)
        {
            return player.getDisplayName();
        }

        return "";
    }

    // Get the current player ID. Falls back to the last known player ID if there is no current player.
    public String getScoringCurrentPlayerID()
    {
        // With no current player this returns the stored last ID, so before the first sign-in it
        // is an empty string.
        Player   player = getCurrentPlayer();

        if (player != null)
        {
            return player.getPlayerId();
        }

        return getScoringLastPlayerID();
    }

    // Get the last player ID. Return empty string "" if never signed in.
    public String getScoringLastPlayerID()
    {
        // Returns an empty string when no player has ever signed in on this install.
        SharedPreferences	settings = DCCore.getInstance().getSharedPreferences();

        return settings.getString(LAST_ID_KEY_NAME, "");
    }

    public boolean isScoringSupported()
    {
        return mIsSupported;
    }

    public boolean isScoringSignedIn()
    {
        // Never reports signed in while the helper is null, even if a sign-in was started earlier.
        return mHelper != null && mHelper.isSignedIn();
    }

    public boolean isScoringSigningIn()
    {
        return mIsSigningIn;
    }

    public void scoringSignIn(boolean userInitiated)
    {
        // only sign in if we have a helper
        if (mHelper != null)
        {
            // Only cleared by the listener callbacks. If the helper never calls back, this stays
            // true.
            mIsSigningIn = true;

            if (userInitiated)
            {
                // user initiated, let the user enter credentials etc
                mHelper.beginUserInitiatedSignIn();
            }
            else
            {
                // not user initiated, so we've already signed in before...don't bother the user
                mHelper.beginAutomatedSignIn();
            }
        }
    }

    public void scoringSignOut()
    {
        // if we have a helper...
        if (mHelper != null)
        {
            // ...tell the service that we want to sign out
            mHelper.signOut();
        }
    }

    // GameHelper.GameHelperListener Method
    //
    // This method is called when sign in to Google Play Games fails
    //
    public void onSignInFailed()
    {
        // change state
        mDTSocialScores.onSignInFailed();
        // Cleared after the scores object has handled the failure.
        mIsSigningIn = false;
    }

    // GameHelper.GameHelperListener Method
    //
    // This method is called when sign in to Google Play Games succeeds
    //
    public void onSignInSucceeded()
    {
        // change state
        mDTSocialScores.onSignInSucceeded();

        // we're no longer signing in - one way or another
        mIsSigningIn = false;

        // can't notify native as we may be in post-resume state...don't want to cause any problems with cached context so just defer until the next update
        mNotifySignInOnUpdate = true;

        // save the last known player id
        SharedPreferences.Editor    editor = DCCore.getInstance().getSharedPreferences().edit();
        // Must run after the scores object's success handler. That handler compares the stored
        // last ID against the current one to decide whether to drop local progress, so saving
        // first would hide a change of user.
        editor.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
        editor.apply();
    }

    //
    // Recheck for support.
    //
    private void recheckForSupport()
    {
        // Used only as the log tag.
        String applicationName = "Google Play Games";

        // get application pointer
        Application application = DCCore.getInstance().getApplication();

        // get activity pointer
        Activity    activity = DCCore.getInstance().getActivity();

        // read from manifest meta-data
        Bundle metaData = DCCore.getInstance().getMetadataBundle();

        // if we can't even read meta-data...
        if (metaData == null)
        {
            // ...we can't do any of our tests which are based on manifest data
            Log.e(applicationName, "Cannot query manifest meta-data which is required for Google Play Games integration.");

            // A failed manifest check stamps the time and result too, so update waits another
            // minute before trying again.
            mIsSupported = false;
            mLastCheckTime = System.currentTimeMillis();
            mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
            return;
        }

        // if we can't find any application id info in the manifest meta-data...
        if (metaData.getString(GOOGLE_PLAY_APP_ID_METADATA_NAME, "").isEmpty() == true)
        {
            // ...we can't do any of our tests which are based on the app id
            Log.e(applicationName, "Expected a meta-data tag called \"" + GOOGLE_PLAY_APP_ID_METADATA_NAME + "\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");

            // A failed manifest check stamps the time and result too, so update waits another
            // minute before trying again.
            mIsSupported = false;
            mLastCheckTime = System.currentTimeMillis();
            mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
            return;
        }

        // check for google play services version ok
        int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);

        // if Google Play Services is not available on the user's device...
        if (connectionResult != ConnectionResult.SUCCESS)
        {
            // not supported
            mIsSupported = false;

            // if we haven't already reported this problem on the last check...
            if (mLastConnectionResult != connectionResult)
            {
                // ...get Google Play Services to offer to download and install it
                GooglePlayServicesUtil.showErrorDialogFragment(connectionResult, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

                // also generate a more detailed warning for developers
                String  reportName;
                String  reportMessage;

                // These messages only go to the error report. The user sees the Play Services
                // dialog shown above.
                switch (connectionResult)
                {
                    case ConnectionResult.SERVICE_MISSING               :
                    {
                        reportName = "ConnectionResult.SERVICE_MISSING (" + connectionResult + ")";
                        reportMessage = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
                        break;
                    }

                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED   :
                    {
                        reportName = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + connectionResult + ")";
                        reportMessage = "Google Play Services is old and an update is required before Google Play Games will work.";
                        break;
                    }

                    case ConnectionResult.SERVICE_DISABLED              :
                    {
                        reportName = "ConnectionResult.SERVICE_DISABLED (" + connectionResult + ")";
                        reportMessage = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
                        break;
                    }

                    case ConnectionResult.SERVICE_INVALID               :
                    {
                        reportName = "ConnectionResult.SERVICE_INVALID (" + connectionResult + ")";
                        reportMessage = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
                        break;
                    }

                    default :
                    {
                        // Covers any other result code, which still turns support off.
                        reportName = "<<UNKNOWN>> (" + connectionResult + ")";
                        reportMessage = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
                        break;
                    }
                }

                // send the report
                DCCore.getInstance().sendErrorReport(reportName, reportMessage);
            }

            // else nothing to do, we've done the error stuff once, no need to do it again
        }
        else
        {
            // we're supported
            mIsSupported = true;

            // if we don't already have a helper instantiated...
            if (mHelper == null)
            {
                // ...create a google play services helper - talker of the language and master of ceremonies
                mHelper = new GameServicesHelper(activity);

                // setup the helper
                mHelper.setup(this);
            }
        }

        // check happened
        mLastCheckTime = System.currentTimeMillis();
        // Recording the result lets repeated identical failures skip the dialog and report, while
        // a different failure code is reported again.
        mLastConnectionResult = connectionResult;
    }
}
