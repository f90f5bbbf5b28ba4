/*
 * Stores and reads single preference values by key, choosing the typed SharedPreferences call from
 * the runtime class of the value on write and of the default on read. Both methods open the same
 * private file on each call, so a value must be read with a default of the type it was written as:
 * an Integer 5 is stored as an int and is found only through an Integer default.
 */
package coach.elrozo.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's private "sp_util" preferences file; the type of the
 * value (or of the default) picks the SharedPreferences getter or putter.
 */
public class SPUtil {
    private static final String FILE_NAME = "sp_util";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores object under key; a value that is not a Boolean, Integer, Long or Float is stored as
     * its string.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a following get already sees the value.
        editor.apply();
    }

    /**
     * Returns the value stored under key, or defaultObject when there is none; the default's type
     * says how the value is read.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = preferences(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // Any other default, including null, reads a string; with null the result is the stored
        // string or null.
        return sp.getString(key, (String) defaultObject);
    }
}
