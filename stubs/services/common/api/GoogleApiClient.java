// Stand-in for the API library's client handle: its dispatcher runs a call at once, on the
// calling thread (the kind of call makes no difference here).
package common.api;

public final class GoogleApiClient {
    public final Dispatcher dispatcher = new Dispatcher();

    public static final class Dispatcher {
        public void execute(int kind, Runnable call) {
            call.run();
        }
    }
}
