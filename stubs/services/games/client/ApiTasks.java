// Stand-in for the games library's call factory. The requests here run themselves, so the call
// for a request is the request.
package games.client;

public final class ApiTasks {
    public static ApiTask create(ApiTask request) {
        return request;
    }
}
