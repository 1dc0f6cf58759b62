// Stand-in for the sign-in library's account: the name the player signed in with, and the
// second (since the epoch) at which its sign-in runs out.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    public final String name;
    public final long expirationTimeSecs;

    public GoogleSignInAccount(String name, long expirationTimeSecs) {
        this.name = name;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    // The store knows a player by the name signed in with, so that name is the id.
    public String getId() {
        return name;
    }
}
