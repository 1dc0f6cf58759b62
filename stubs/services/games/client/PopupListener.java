// Stand-in for the games library's popup registration. The in-process server sends no popups,
// so the call only completes.
package games.client;

public final class PopupListener implements ApiTask {
    @Override
    public Object run() {
        return null;
    }
}
