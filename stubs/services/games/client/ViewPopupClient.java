// Stand-in for the games library's client that shows the games popups over a view.
package games.client;

import android.content.Context;

import games.GamesOptions;

public final class ViewPopupClient extends PopupViewBase {
    public ViewPopupClient(Context context, GamesOptions options) {
    }
}
