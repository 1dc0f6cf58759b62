// Stand-in for the sign-in library's helper that reads the result of the sign-in screen. The
// result Intent names the chosen account in the AccountManager.KEY_ACCOUNT_NAME extra; without
// one the player left the screen unsigned (12501, cancelled). A signed-in account, good for an
// hour, is saved in GoogleSignInStore so that later silent sign-ins find it.
package auth.internal;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import auth.signin.GoogleSignInResult;
import logging.DebugLogger;

public final class SignInHelper {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final long SIGN_IN_SECONDS = 3600L;

    public static final DebugLogger logger = new DebugLogger("SignInHelper");

    public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, null));

        GoogleSignInAccount account = new GoogleSignInAccount(name, System.currentTimeMillis() / 1000L + SIGN_IN_SECONDS);
        GoogleSignInStore.getInstance(null).save(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
