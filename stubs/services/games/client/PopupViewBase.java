// Stand-in for the games library's client base for the player's own calls (popups, saved games):
// execute runs a call as a write.
package games.client;

import tasks.Task;

import common.api.internal.GamesClientBase;

public abstract class PopupViewBase extends GamesClientBase {
    private static final int WRITE = 1;

    public final Task execute(ApiTask call) {
        return doCall(WRITE, call);
    }
}
