// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix;
import android.app.Activity; import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount; import com.google.android.gms.auth.api.signin.GoogleSignInClient; import com.google.android.gms.games.Player;
public class GameServicesHelper {
    public interface GameHelperListener { void onSignInFailed(); void onSignInSucceeded(); }
    public GameServicesHelper(Activity activity) {}
    public void setup(GameHelperListener listener) {}
    public void onStart(Activity activity) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public GoogleSignInClient getClient() { return null; }
    public GoogleSignInAccount getAccount() { return null; }
    public Player getPlayer() { return null; }
    public boolean isSignedIn() { return false; }
    public void beginUserInitiatedSignIn() {}
    public void beginAutomatedSignIn() {}
    public void signOut() {}
}
