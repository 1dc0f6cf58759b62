// Stand-in for the sign-in library's store of the last sign-in, one per process whatever the
// context: the account an interactive sign-in saved and the options that sign-in was asked with.
// Sign-out forgets both.
package auth.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class GoogleSignInStore {
    private static final GoogleSignInStore instance = new GoogleSignInStore();

    public GoogleSignInOptions savedOptions;
    public GoogleSignInAccount savedAccount;
    private GoogleSignInOptions requestedOptions;

    public static GoogleSignInStore getInstance(Context context) {
        return instance;
    }

    public synchronized void request(GoogleSignInOptions options) {
        requestedOptions = options;
    }

    public synchronized void save(GoogleSignInAccount account) {
        savedAccount = account;
        savedOptions = requestedOptions;
    }

    public synchronized void clear() {
        savedAccount = null;
        savedOptions = null;
        requestedOptions = null;
    }
}
