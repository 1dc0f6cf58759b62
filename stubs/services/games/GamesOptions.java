// Stand-in for the games library's client options (nothing to choose in process).
package games;

public final class GamesOptions {
}
