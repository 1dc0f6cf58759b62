// Stand-in for the sign-in library's options: d_4 the scopes asked for, e a fixed account, f a
// server auth code asked for, g an id token asked for, h a forced refresh code, i the server
// client id, j the hosted domain, k the extensions by type, l the log session id. n is the
// default games sign-in; o, p and q are the scopes the caller adds or drops.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import auth.internal.GoogleSignInOptionsExtension;

public final class GoogleSignInOptions {
    public static final Scope o = new Scope("email");
    public static final Scope p = new Scope("https://www.googleapis.com/auth/games");
    public static final Scope q = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final GoogleSignInOptions n = new GoogleSignInOptions(3, new ArrayList<>(Collections.singletonList(q)),
            null, false, false, false, null, null, new HashMap<>(), null);

    public final ArrayList<Scope> d_4;
    public final Account e;
    public final boolean f;
    public final boolean g;
    public final boolean h;
    public final String i;
    public final String j;
    public final Map<Integer, GoogleSignInOptionsExtension> k;
    public final String l;

    // The first argument is the version of this options format, which nothing here reads.
    public GoogleSignInOptions(int version, ArrayList<Scope> d_4, Account e, boolean f, boolean g, boolean h,
            String i, String j, Map<Integer, GoogleSignInOptionsExtension> k, String l) {
        this.d_4 = d_4;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
    }

    public static Map<Integer, GoogleSignInOptionsExtension> B0(Map<Integer, GoogleSignInOptionsExtension> k) {
        return new HashMap<>(k);
    }

    public ArrayList<Scope> z0() {
        return d_4;
    }
}
