/*
 * Exposes values from the app's private preference file LIMBO_PREFERENCE_FILE_0 to other apps
 * signed with the same certificate, read-only, through query. onCreate builds a UriMatcher for the
 * configured authority. query checks the caller's signature, splits the URI path into a key and a
 * type name, reads the value with one of the typed readers, and returns it as a one-row,
 * one-column cursor. The static readers wrap each value in a NullableValue that stays empty when
 * the key is missing or cannot be read as the requested type. delete, insert, update and getType
 * each log an error and throw UnsupportedOperationException.
 */
package com.solsalin.limbo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solsalin.limbo.R;

import logging.Logger;

import app.gameservices.NullableValue;

import java.util.List;

public class LimboPreferencesProvider extends ContentProvider {
    /**
     * Returns an empty NullableValue when the key is absent, or when it holds a non-boolean value,
     * which getBoolean reports by throwing ClassCastException; either case is only logged.
     */
    public static NullableValue<Boolean> readBoolean(SharedPreferences preferences, String key) {
        NullableValue nullableValue = new NullableValue();
        if (preferences.contains(key)) {
            try {
                nullableValue.setValue(preferences.getBoolean(key, false));
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (nullableValue.hasValue) {
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + nullableValue.getValue());
        }
        return nullableValue;
    }

    public static NullableValue<Integer> readInteger(SharedPreferences preferences, String key) {
        NullableValue nullableValue = new NullableValue();
        if (preferences.contains(key)) {
            try {
                // -1 serves as a sentinel default. A stored -1 therefore cannot be told apart from
                // a failed read, and it leaves the result empty with a warning.
                int i = preferences.getInt(key, -1);
                if (i != -1) {
                    nullableValue.setValue(i);
                } else {
                    Logger.warn("\t SharedPreferences: Got default -1 when reading '" + key + "', but it's supposed to be there according to preferences.contains()");
                }
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (nullableValue.hasValue) {
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + nullableValue.getValue());
        }
        return nullableValue;
    }

    public static NullableValue<String> readString(SharedPreferences preferences, String key) {
        NullableValue nullableValue = new NullableValue();
        if (preferences.contains(key)) {
            try {
                // The null default plays the same role as -1 in readInteger: a null result leaves
                // the value empty.
                String string = preferences.getString(key, null);
                if (string != null) {
                    nullableValue.setValue(string);
                } else {
                    Logger.warn("\t SharedPreferences: Got default null when reading '" + key + "', but it's supposed to be there according to preferences.contains()");
                }
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (nullableValue.hasValue) {
            // Only the hash is logged, so stored strings stay out of the log.
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + ((String) nullableValue.getValue()).hashCode());
        }
        return nullableValue;
    }

    /**
     * Filled in by onCreate from the api_authority string resource.
     */
    public String authority = "";
    /**
     * Built in onCreate; query accepts only URIs that it maps to code 1.
     */
    public UriMatcher uriMatcher;

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String callingPackage = getCallingPackage();
        boolean signaturesMatch;
        // Only callers whose package signatures match this app's, as reported by PackageManager,
        // get data. Any other caller falls to the final else branch and receives null.
        if (packageManager.checkSignatures(packageName, callingPackage) == PackageManager.SIGNATURE_MATCH) {
            signaturesMatch = true;
        } else {
            signaturesMatch = false;
        }
        Logger.info("LimboPreferencesProvider", "SignaturesMatchMethod. localPackage:" + packageName + ", remotePackage: " + callingPackage + ". Match = " + signaturesMatch);
        MatrixCursor cursor = null;
        StringBuilder messageBuilder;
        String key;
        String errorMessage;
        if (signaturesMatch) {
            // cursor is still null at this point, so an unmatched URI returns null like every
            // other error path.
            if (uriMatcher.match(uri) != 1) {
                Logger.error("LimboPreferencesProvider", new StringBuilder("Uri = ").append(uri.getPath()).append(" does not match any accepted arguments.").toString());
                return cursor;
            }
            List<String> pathSegments = uri.getPathSegments();
            // The path must have exactly two segments: the preference key, then the type name. For
            // example, a path of /volume/Integer reads the key volume as an int.
            if (pathSegments.size() < 2) {
                errorMessage = "Too few path segments to query call";
            } else if (pathSegments.size() > 2) {
                errorMessage = "Too many path segments to query call";
            } else {
                key = uri.getPathSegments().get(0);
                String type = uri.getPathSegments().get(1);
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("LIMBO_PREFERENCE_FILE_0", Context.MODE_PRIVATE);
                // The key must already exist in the file; no cursor is built for a missing
                // preference.
                if (!sharedPreferences.contains(key)) {
                    messageBuilder = new StringBuilder("ContentReceiver asked for non-existing preference: ");
                    errorMessage = messageBuilder.append(key).toString();
                } else {
                    // The single column is named after the key, and its one row receives the
                    // reader's value.
                    cursor = new MatrixCursor(new String[]{key});
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    NullableValue nullableValue;
                    // Type names are compared case-sensitively, and only String, Boolean and
                    // Integer are served. Any other name discards the cursor built above and
                    // returns null after logging.
                    if (type.equals("String")) {
                        nullableValue = readString(sharedPreferences, key);
                        row.add(nullableValue.getValue());
                        return cursor;
                    }
                    if (type.equals("Boolean")) {
                        nullableValue = readBoolean(sharedPreferences, key);
                        row.add(nullableValue.getValue());
                        return cursor;
                    }
                    if (type.equals("Integer")) {
                        nullableValue = readInteger(sharedPreferences, key);
                        row.add(nullableValue.getValue());
                        return cursor;
                    }
                    errorMessage = "type: " + type + " of key: " + key + "is not supported";
                }
            }
        } else {
            messageBuilder = new StringBuilder("App with unauthorised signature tried to use LimboPreferencesProvider. Remote package was: ");
            key = getCallingPackage();
            errorMessage = messageBuilder.append(key).toString();
        }
        // Every failure past the signature check ends here, except an unmatched URI: the reason is
        // logged and the caller gets a null cursor.
        Logger.error("LimboPreferencesProvider", errorMessage);
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.error("LimboPreferencesProvider", "Delete operation is not supported. Only query is implemented.");
        throw new UnsupportedOperationException("Delete operation is not supported. Only query is implemented.");
    }

    @Override
    public final String getType(Uri uri) {
        Logger.error("LimboPreferencesProvider", "getType is not supported. Only query is implemented.");
        throw new UnsupportedOperationException("getType is not supported. Only query is implemented.");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Logger.error("LimboPreferencesProvider", "Insert operation is not supported. Only query is implemented.");
        throw new UnsupportedOperationException("Insert operation is not supported. Only query is implemented.");
    }

    @Override
    public final boolean onCreate() {
        authority = getContext().getString(R.string.api_authority);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "*/*", 1);
        return true;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.error("LimboPreferencesProvider", "Update operation is not supported. Only query is implemented.");
        throw new UnsupportedOperationException("Update operation is not supported. Only query is implemented.");
    }
}
