package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Logs a preference value after the message in the builder and hands the value back.
 */
public final class PreferenceLog {
    public static Object logValue(final NullableValue<?> maybe, final StringBuilder builder, final LimboActivity activity, final String tag) {
        final Object value = maybe.getValue();
        activity.logInfo(tag, builder.append(value).toString());
        return value;
    }
}
