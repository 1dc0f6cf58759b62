// Stand-in for the sign-in library's client. The sign-in service runs in this process, so a
// silent attempt is always possible: getSignInMode never gives 3 (no silent attempt). The sign-in
// Intent asks for a screen that a run or a test plays (see SignInHelper for its result);
// sign-out forgets the saved sign-in.
package auth.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import auth.internal.GoogleSignInStore;
import common.api.GoogleApiClient;

public final class GoogleSignInClient {
    private static final int SILENT_SIGN_IN = 1;

    public static final SignInClientKey resultConverter = new SignInClientKey();

    public final GoogleApiClient apiClient = new GoogleApiClient();
    public final Context context;
    public final GoogleSignInOptions options;

    public GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public int getSignInMode() {
        return SILENT_SIGN_IN;
    }

    public Intent getSignInIntent() {
        GoogleSignInStore.getInstance(context).request(options);
        return new Intent("auth.signin.SIGN_IN");
    }

    public void signOut() {
        GoogleSignInStore.getInstance(context).clear();
    }
}
