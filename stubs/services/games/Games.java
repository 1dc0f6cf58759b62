// Stand-in for the games library's entry point: client options for a signed-in account and the
// saved-games client. The in-process server has one player, so every account gets the same options.
package games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import games.client.SnapshotsClientImpl;

public final class Games {
    public static final GamesOptions api = new GamesOptions();

    public static GamesOptions getApiOptions(GoogleSignInAccount account) {
        return api;
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClientImpl(context, getApiOptions(account));
    }
}
