/*
 * When the sign-in task completes, this passes it to onSignInComplete only if the task succeeded.
 * A failed task is ignored here, and exceptions thrown by onSignInComplete are logged rather than
 * propagated.
 */
package app.gameservices;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import tasks.OnCompleteListener;
import tasks.Task;

public final class SignInSuccessHandler implements OnCompleteListener<GoogleSignInAccount> {
    public final GooglePlayGameServices saveGame;

    public SignInSuccessHandler(final GooglePlayGameServices saveGame) {
        super();
        this.saveGame = saveGame;
    }

    @Override
    public final void onComplete(final Task task) {
        try {
            if (task.isSuccessful()) {
                this.saveGame.onSignInComplete(task);
            }
        }
        catch (Exception ex) {
            BaseGameServices.logError("SaveGame", "Got Exception when trying to sign in with back up method : " + ex.getMessage());
        }
    }
}
