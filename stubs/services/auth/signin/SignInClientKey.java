// Stand-in for the sign-in client's result converter: a result that succeeded with an account
// gives the account; any other gives an ApiException for its status.
package auth.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import common.api.internal.ApiException;
import util.ApiExceptionMapper;

public final class SignInClientKey {
    public GoogleSignInAccount convert(GoogleSignInResult result) throws ApiException {
        if (result.status.isSuccess() && result.account != null)
            return result.account;
        throw ApiExceptionMapper.fromStatus(result.status);
    }
}
