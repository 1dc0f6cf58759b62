// Stand-in for the games library's client base for the player's own calls (popups, saved games):
// execute runs a call as a write.
package games.client;

import androidx.activity.result.c_2;

import common.api.internal.GamesClientBase;

public abstract class PopupViewBase extends GamesClientBase {
    private static final int WRITE = 1;

    public final c_2 execute(ApiTask call) {
        return doCall(WRITE, call);
    }
}
