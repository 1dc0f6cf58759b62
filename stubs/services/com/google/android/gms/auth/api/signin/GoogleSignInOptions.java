// Stand-in for the sign-in library's options: the scopes asked for, a fixed account, what is
// asked of the server, the extensions by type. The scope constants are those the caller adds or
// drops.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import auth.internal.GoogleSignInOptionsExtension;

public final class GoogleSignInOptions {
    public static final Scope SCOPE_EMAIL = new Scope("email");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(3,
            new ArrayList<>(Collections.singletonList(SCOPE_GAMES_LITE)), null, false, false, false, null, null, new HashMap<>(), null);

    public final ArrayList<Scope> scopes;
    public final Account account;
    public final boolean serverAuthCodeRequested;
    public final boolean idTokenRequested;
    public final boolean forceCodeForRefreshToken;
    public final String serverClientId;
    public final String hostedDomain;
    public final Map<Integer, GoogleSignInOptionsExtension> extensions;
    public final String logSessionId;

    // The first argument is the version of this options format, which nothing here reads.
    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account,
            boolean serverAuthCodeRequested, boolean idTokenRequested, boolean forceCodeForRefreshToken, String serverClientId,
            String hostedDomain, Map<Integer, GoogleSignInOptionsExtension> extensions, String logSessionId) {
        this.scopes = scopes;
        this.account = account;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
        this.idTokenRequested = idTokenRequested;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.serverClientId = serverClientId;
        this.hostedDomain = hostedDomain;
        this.extensions = extensions;
        this.logSessionId = logSessionId;
    }

    public static Map<Integer, GoogleSignInOptionsExtension> copyExtensions(Map<Integer, GoogleSignInOptionsExtension> extensions) {
        return new HashMap<>(extensions);
    }

    public ArrayList<Scope> getScopes() {
        return scopes;
    }
}
