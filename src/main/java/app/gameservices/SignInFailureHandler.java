/*
 * When a sign-in task fails, this starts the sign-in client's interactive sign-in intent from the
 * activity; any exception while doing so is logged, and the failure is not otherwise reported.
 */
package app.gameservices;

import android.content.Intent;

import tasks.OnFailureListener;

public final class SignInFailureHandler implements OnFailureListener {
    public final GooglePlayGameServices saveGame;

    @Override
    public final void onFailure(final Exception exception) {
        try {
            Intent intent = this.saveGame.signInClient.getSignInIntent();
            // The result comes back to the activity's onActivityResult under RC_SIGN_IN.
            this.saveGame.activity.startActivityForResult(intent, GooglePlayGameServices.RC_SIGN_IN);
        }
        catch (Exception ex) {
            BaseGameServices.logError("SaveGame", "Got Exception when trying to sign in with back up method : " + ex.getMessage());
        }
    }

    public SignInFailureHandler(final GooglePlayGameServices saveGame) {
        super();
        this.saveGame = saveGame;
    }
}
