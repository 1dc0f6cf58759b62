// Stand-in for the sign-in library's result: the account (null when none) and the status.
package auth.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    public final GoogleSignInAccount account;
    public final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }
}
