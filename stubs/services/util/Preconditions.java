// Stand-in for the API library's argument check: a null reference throws with the message given.
package util;

public final class Preconditions {
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
