// Stand-in for the API library's string helper: equal strings, or both null.
package common.util;

import java.util.Objects;

public final class StringUtils {
    public static boolean equal(String a, String b) {
        return Objects.equals(a, b);
    }
}
