// Stand-in for the games library's achievements client (calls go through doCall).
package games.client;

import android.content.Context;

import common.api.internal.GamesClientBase;
import games.GamesOptions;

public final class GamesClientImpl extends GamesClientBase {
    public GamesClientImpl(Context context, GamesOptions options) {
    }
}
