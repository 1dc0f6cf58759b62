package app.gameservices;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import logging.Logger;

public final class PreferencesProvider
{
    public String authority;
    public ContentResolver resolver;


    public final Uri buildUri(String key, String typeName)
    {
        return Uri.parse("content://" + this.authority)
                .buildUpon()
                .appendPath(key)
                .appendPath(typeName)
                .build();
    }


    public final NullableValue<Integer> getInteger(String key)
    {
        NullableValue<Integer> result = new NullableValue<Integer>();
        try
        {
            Uri uri = this.buildUri(key, "Integer");
            Cursor cursor = this.resolver.query(uri, null, null, null, null);

            if (cursor == null) {
                Logger.error("LimboPreferencesReceiver","ContentProvider returned a null cursor in GetInteger for key = "+ key);
                return new NullableValue<Integer>();
            }

            NullableValue<Integer> value = new NullableValue<Integer>();
            // An empty cursor leaves value empty, the same as a missing key.
            if (cursor.moveToFirst()) {
                value = new NullableValue<Integer>(Integer.valueOf(cursor.getInt(0)));
            }

            cursor.close();
            result = value;
        }
        catch (Exception ex)
        {
            Logger.error("LimboPreferencesReceiver","ContentProvider threw exception = "+ ex.getMessage() + "in method GetInteger for key = "+ key);
        }

        // Exceptions are logged and not rethrown, so callers get the same empty value as for a
        // missing key.
        return result;
    }


    public PreferencesProvider(Context applicationContext, String authority)
    {
        this.authority = authority;
        this.resolver = applicationContext.getContentResolver();
    }
}
