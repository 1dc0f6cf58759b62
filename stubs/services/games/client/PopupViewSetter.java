// Stand-in for the games library's call that sets the view popups show over. The in-process
// server sends no popups, so the call only completes.
package games.client;

import android.view.View;

public final class PopupViewSetter implements ApiTask {
    public PopupViewSetter(View view) {
    }

    @Override
    public Object run() {
        return null;
    }
}
