package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Signs the player in to Google Play Games: automated sign-in asks silently for the account the
 * player last used on the device, user-initiated sign-in shows the sign-in screen. Once an
 * account is known the current player is fetched, and only then is the listener told of success.
 */
public class GameServicesHelper
{
    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    // request code of the sign-in screen
    private static final int    RC_SIGN_IN = 9001;

    private Activity            mActivity = null;
    private GameHelperListener  mListener = null;
    private GoogleSignInClient  mClient = null;
    private GoogleSignInAccount mAccount = null;
    private Player              mPlayer = null;

    public GameServicesHelper(Activity activity)
    {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        mClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    /**
     * The sign-in screen and the Play Games clients are started from the activity in front.
     */
    public void onStart(Activity activity)
    {
        mActivity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != RC_SIGN_IN)
        {
            return;
        }

        // the sign-in screen's answer carries the account, or the reason there is none
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        if (task.isSuccessful())
        {
            signedIn(task.getResult());
        }
        else
        {
            signInFailed();
        }
    }

    public GoogleSignInClient getClient()
    {
        return mClient;
    }

    public GoogleSignInAccount getAccount()
    {
        return mAccount;
    }

    public Player getPlayer()
    {
        return mPlayer;
    }

    public boolean isSignedIn()
    {
        return mAccount != null && mPlayer != null;
    }

    public void beginUserInitiatedSignIn()
    {
        mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void beginAutomatedSignIn()
    {
        mClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task)
            {
                if (task.isSuccessful())
                {
                    signedIn(task.getResult());
                }
                else
                {
                    signInFailed();
                }
            }
        });
    }

    public void signOut()
    {
        mClient.signOut();
        mAccount = null;
        mPlayer = null;
    }

    /**
     * The account is known; the sign-in succeeds once the current player is known too.
     */
    private void signedIn(final GoogleSignInAccount account)
    {
        Games.getPlayersClient(mActivity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
        {
            @Override
            public void onComplete(@NonNull Task<Player> task)
            {
                if (task.isSuccessful() && task.getResult() != null)
                {
                    mAccount = account;
                    mPlayer = task.getResult();
                    mListener.onSignInSucceeded();
                }
                else
                {
                    signInFailed();
                }
            }
        });
    }

    private void signInFailed()
    {
        mAccount = null;
        mPlayer = null;
        mListener.onSignInFailed();
    }
}
