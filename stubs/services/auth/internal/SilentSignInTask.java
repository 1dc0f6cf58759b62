// Stand-in for the sign-in library's silent sign-in: it succeeds only for the account an earlier
// interactive sign-in saved in GoogleSignInStore, and fails with 4 (sign-in required) otherwise.
package auth.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import auth.signin.GoogleSignInResult;
import common.api.GoogleApiClient;

public final class SilentSignInTask extends BasePendingResult<GoogleSignInResult> implements Runnable {
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context context;

    public SilentSignInTask(GoogleApiClient client, Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    @Override
    public void run() {
        GoogleSignInStore store = GoogleSignInStore.getInstance(context);
        GoogleSignInAccount account;
        synchronized (store) {
            account = store.savedAccount;
        }
        setResult(new GoogleSignInResult(account, account != null ? Status.RESULT_SUCCESS : new Status(SIGN_IN_REQUIRED, null)));
    }
}
