// Stand-in for the Play services app behind GoogleSignInClient on the Robolectric device; the rest
// of the served play-services-auth stays real (see the class comment).
package com.elritia.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashSet;

/**
 * The device remembers the account the user last signed in with: silentSignIn answers it, or
 * fails with SIGN_IN_REQUIRED when there is none; signOut forgets it. The sign-in screen is the
 * real getSignInIntent started by the app; answerSignIn plays the user's answer on it and hands
 * the result to the activity as the device would (the account, or the cancel status), so that
 * the real GoogleSignIn.getSignedInAccountFromIntent reads it.
 */
@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient
{
    // the extras the sign-in screen answers with, read by GoogleSignIn.getSignedInAccountFromIntent
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String EXTRA_STATUS = "googleSignInStatus";

    private static GoogleSignInAccount sDeviceAccount = null;
    private static Intent sOpenScreen = null;

    @RealObject
    private GoogleSignInClient mRealClient;

    @ForType(GoogleSignInClient.class)
    interface ClientReflector
    {
        @Direct
        Intent getSignInIntent();
    }

    /** An account as the sign-in screen answers it: Google account ID and display name. */
    public static GoogleSignInAccount account(String id, String displayName)
    {
        long expiresSeconds = System.currentTimeMillis() / 1000 + 3600;
        return GoogleSignInAccount.zaa(id, null, null, displayName, null, null, null, expiresSeconds, id,
                new HashSet<>(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopes()));
    }

    /**
     * The user answers the open sign-in screen that activity started: the account picked, or
     * null to cancel.
     */
    public static void answerSignIn(Activity activity, GoogleSignInAccount account)
    {
        Intent screen = sOpenScreen;
        if (screen == null)
        {
            throw new IllegalStateException("no sign-in screen is open");
        }
        sOpenScreen = null;

        Intent answer = new Intent();
        int resultCode;
        if (account != null)
        {
            sDeviceAccount = account;
            answer.putExtra(EXTRA_ACCOUNT, account);
            answer.putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS);
            resultCode = Activity.RESULT_OK;
        }
        else
        {
            answer.putExtra(EXTRA_STATUS, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            resultCode = Activity.RESULT_CANCELED;
        }
        shadowOf(activity).receiveResult(screen, resultCode, answer);
    }

    @Implementation
    protected Intent getSignInIntent()
    {
        sOpenScreen = reflector(ClientReflector.class, mRealClient).getSignInIntent();
        return sOpenScreen;
    }

    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn()
    {
        if (sDeviceAccount == null)
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(sDeviceAccount);
    }

    @Implementation
    protected Task<Void> signOut()
    {
        sDeviceAccount = null;
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset()
    {
        sDeviceAccount = null;
        sOpenScreen = null;
    }
}
