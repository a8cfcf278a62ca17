/*
 * Robolectric tests for the Play Games social services, run against a shadow sign-in client and a
 * PlayGamesServer stub that keeps achievement steps and leaderboard scores for each player. Tests
 * start the activity through start(), sign in by answering the sign-in screen, and reach the
 * private scores object by reflection. Progress and scores set before sign-in are kept locally.
 * The assertions check what reaches the server afterwards, what native is told, and which Play
 * Games screen is launched.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elritia.engine.NativeCalls;
import com.elritia.stubs.PlayGamesServer;
import com.elritia.stubs.ShadowGoogleSignInClient;
import com.elritia.stubs.ShadowGooglePlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    /**
     * Name of the native call that announces a completed sign-in.
     */
    private static final String SIGNED_IN = "DMSocialServices.nativeScoringSignedIn";

    private Activity mActivity;
    private DMSocialServicesGoogle mSocial;

    @Before
    public void setUp()
    {
        // Each achievement is given its total steps: 10 for inc and 7 for seven; std is a standard
        // unlock with no steps.
        PlayGamesServer.addAchievement("inc", Achievement.TYPE_INCREMENTAL, 10);
        PlayGamesServer.addAchievement("std", Achievement.TYPE_STANDARD, 0);
        PlayGamesServer.addAchievement("seven", Achievement.TYPE_INCREMENTAL, 7);
    }

    private void start()
    {
        mActivity = TestHost.start();
        mSocial = (DMSocialServicesGoogle)DCCore.getInstance().getDMSocialServices();
    }

    /** The engine signs in; the user answers the sign-in screen with that account. */
    private void signIn(String id)
    {
        mSocial.scoringSignIn(true);
        // The shadow returns the chosen account as the sign-in screen's result; idling lets the
        // result handling finish.
        ShadowGoogleSignInClient.answerSignIn(mActivity, ShadowGoogleSignInClient.account(id, "Name " + id));
        TestHost.idle();
    }

    private DTSocialScoresGoogle scores() throws Exception
    {
        // The scores object sits in a private field, reached by reflection.
        Field field = DMSocialServicesGoogle.class.getDeclaredField("mDTSocialScores");
        field.setAccessible(true);
        return (DTSocialScoresGoogle)field.get(mSocial);
    }

    private String nextScreen()
    {
        TestHost.idle();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Null means nothing was launched, which is how the tests check that a screen did not
        // open.
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void missingPlayServicesShowsDialogAndReportsOnce() throws Exception
    {
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        start();
        // Counts the queued error reports in DCCore's private list.
        Field reports = DCCore.class.getDeclaredField("mErrorReports");
        reports.setAccessible(true);
        assertFalse(mSocial.isScoringSupported());
        assertEquals(1, ((List<?>)reports.get(DCCore.getInstance())).size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Pausing and resuming checks availability again; the failure must not be reported or
        // shown a second time.
        TestHost.controller.pause().resume();
        TestHost.idle();
        assertEquals(1, ((List<?>)reports.get(DCCore.getInstance())).size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // While scoring is unsupported, a sign-in request is ignored.
        mSocial.scoringSignIn(true);
        assertFalse(mSocial.isScoringSigningIn());

        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        // After availability turns to success, the next resume makes scoring supported, and
        // sign-in can start.
        TestHost.controller.pause().resume();
        assertTrue(mSocial.isScoringSupported());
        mSocial.scoringSignIn(true);
        assertTrue(mSocial.isScoringSigningIn());
    }

    @Test
    public void signInByUserReachesNativeOnNextUpdate()
    {
        start();
        assertEquals("", mSocial.getScoringCurrentPlayerID());
        signIn("a1");
        // The sign-in result is not passed on at once; native hears of it only during the
        // following frames.
        assertTrue(NativeCalls.matching(SIGNED_IN).isEmpty());
        TestHost.frames(2);
        assertEquals(1, NativeCalls.matching(SIGNED_IN).size());
        assertTrue(mSocial.isScoringSignedIn());
        assertFalse(mSocial.isScoringSigningIn());
        assertEquals("a1", mSocial.getScoringCurrentPlayerID());
        assertEquals("Name a1", mSocial.getScoringCurentPlayerDisplayName());

        // The next start signs in without asking; the last ID is known before that
        start();
        assertEquals("a1", mSocial.getScoringLastPlayerID());
        // False asks for no sign-in screen; after idling, the remembered account is expected to be
        // signed in, with one sign-in notice to native.
        mSocial.scoringSignIn(false);
        assertTrue(mSocial.isScoringSigningIn());
        TestHost.idle();
        TestHost.frames(1);
        assertEquals(1, NativeCalls.matching(SIGNED_IN).size());
        assertEquals("Name a1", mSocial.getScoringCurentPlayerDisplayName());
    }

    @Test
    public void signOutAndFailedSignIn()
    {
        start();
        signIn("a1");
        mSocial.scoringSignOut();
        assertFalse(mSocial.isScoringSignedIn());
        // Signing out keeps the player ID but clears the display name.
        assertEquals("a1", mSocial.getScoringCurrentPlayerID());
        assertEquals("", mSocial.getScoringCurentPlayerDisplayName());

        // The device forgot the account: automated sign-in fails, and so does a cancelled screen
        mSocial.scoringSignIn(false);
        TestHost.idle();
        assertFalse(mSocial.isScoringSigningIn());
        mSocial.scoringSignIn(true);
        ShadowGoogleSignInClient.answerSignIn(mActivity, null);
        TestHost.idle();
        assertFalse(mSocial.isScoringSigningIn());
        assertFalse(mSocial.isScoringSignedIn());
        TestHost.frames(1);
        // Across the successful sign-in and both failures, native is expected to receive exactly
        // one sign-in notice.
        assertEquals(1, NativeCalls.matching(SIGNED_IN).size());
    }

    @Test
    public void achievementsKeptLocallyThenMergedWithServer() throws Exception
    {
        start();
        // Progress is a percentage of the total steps: 30 of inc's 10 steps is 3 steps, sent once
        // the player signs in.
        scores().setAchievementProgress("inc", 30);
        scores().completeAchievement("std");
        assertEquals(30, scores().getAchievementProgress("inc"));
        scores().showAchievements();
        // With no signed-in player, no achievements screen opens.
        assertNull(nextScreen());

        signIn("a1");
        assertEquals(3, PlayGamesServer.getCurrentSteps("a1", "inc"));
        assertTrue(PlayGamesServer.isUnlocked("a1", "std"));
        scores().setAchievementProgress("inc", 50);
        assertEquals(5, PlayGamesServer.getCurrentSteps("a1", "inc"));
        scores().setAchievementProgress("seven", 29);
        // Steps round down: 29 percent of 7 steps is 2.03, so 2 steps.
        assertEquals(2, PlayGamesServer.getCurrentSteps("a1", "seven"));
        scores().showAchievements();
        assertEquals(PlayGamesServer.ACTION_ACHIEVEMENTS, nextScreen());

        // Offline progress of the last player is kept under its ID, even when a later start sets
        // less, and sent again after sign-in, one step of seven included
        start();
        scores().setAchievementProgress("inc", 80);
        start();
        scores().setAchievementProgress("inc", 60);
        scores().setAchievementProgress("seven", 43);
        // Before sign-in the server still holds 5 steps.
        assertEquals(5, PlayGamesServer.getCurrentSteps("a1", "inc"));
        signIn("a1");
        // The second start set 60, below the 80 kept from before, and the higher value reaches the
        // server as 8 of 10 steps; 43 percent of 7 is 3.01, so seven goes up by one step to 3.
        assertEquals(8, PlayGamesServer.getCurrentSteps("a1", "inc"));
        assertEquals(3, PlayGamesServer.getCurrentSteps("a1", "seven"));
        assertEquals(80, scores().getAchievementProgress("inc"));

        // The server is ahead (another device): it wins
        Games.getAchievementsClient(mActivity, ShadowGoogleSignInClient.account("a1", "")).incrementImmediate("inc", 1);
        scores().syncAchievements();
        TestHost.idle();
        // One step added on the server makes 9 of 10, read back locally as 90 percent.
        assertEquals(90, scores().getAchievementProgress("inc"));

        // Another player starts afresh
        mSocial.scoringSignOut();
        signIn("b2");
        // The new player starts at 0 both locally and on the server; a1's local progress is not
        // carried over.
        assertEquals(0, scores().getAchievementProgress("inc"));
        assertEquals(0, PlayGamesServer.getCurrentSteps("b2", "inc"));
        assertFalse(PlayGamesServer.isUnlocked("b2", "std"));
    }

    @Test
    public void leaderboardsKeepLocalBestAndSubmitEveryScore() throws Exception
    {
        start();
        scores().submitLeaderboardScore("lb", 500);
        // Locally only the best score is kept: 300 after 500 leaves 500.
        scores().submitLeaderboardScore("lb", 300);
        assertEquals(500, scores().getLeaderboardScore("lb"));
        scores().showLeaderboards();
        scores().showLeaderboard("lb");
        // With no signed-in player, neither leaderboard screen opens.
        assertNull(nextScreen());

        signIn("a1");
        scores().submitLeaderboardScore("lb", 300);
        // After sign-in each submitted score goes to the server; the earlier local 500 is not
        // there, so the server's best is the 300 just sent.
        assertEquals(Long.valueOf(300), PlayGamesServer.getBestScore("a1", "lb"));
        scores().submitLeaderboardScore("lb", 700);
        assertEquals(Long.valueOf(700), PlayGamesServer.getBestScore("a1", "lb"));
        assertEquals(700, scores().getLeaderboardScore("lb"));
        // The expected rank here is -1.
        assertEquals(-1, scores().getLeaderboardRank("lb"));
        scores().showLeaderboards();
        assertEquals(PlayGamesServer.ACTION_LEADERBOARDS, nextScreen());
        scores().showLeaderboard("lb");
        assertEquals(PlayGamesServer.ACTION_LEADERBOARD, nextScreen());

        // The local best outlives a restart
        start();
        assertEquals(700, scores().getLeaderboardScore("lb"));
        // This start signs nobody in, and the table request is expected to answer native with 1
        // and three nulls.
        scores().getLeaderboardTable("lb", 1, 0, 0);
        assertEquals("DTSocialScores.nativeLeaderboardTableCallback(1, null, null, null)", TestHost.await("DTSocialScores.nativeLeaderboard"));
    }
}
