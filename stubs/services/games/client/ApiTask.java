// Stand-in for the games library's client call: run() does the work against the in-process
// server (CloudStore) and gives the call's result.
package games.client;

public interface ApiTask {
    Object run() throws Exception;
}
