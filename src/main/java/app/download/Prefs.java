/*
 * Static helpers that read and write single values in the app-private SharedPreferences file named
 * "settings". Each getter first checks whether the key exists and returns false, 0, 0.0f or null
 * when it is absent. Each setter writes one key through an editor and applies it.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class Prefs {

    /**
     * Returns a boxed Boolean, but never null; as with the other getters, SharedPreferences throws
     * ClassCastException if the key holds a different type.
     */
    public static Boolean getBoolean(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The default passed to getBoolean is the same as the value for a missing key, so a
        // missing key and a stored false both give false.
        if (prefs.contains(key))
            return prefs.getBoolean(key, false);
        else
            return false;
    }

    public static float getFloat(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (prefs.contains(key))
            return prefs.getFloat(key, 0.0f);
        else
            return 0.0f;
    }

    public static int getInt(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (prefs.contains(key))
            return prefs.getInt(key, 0);
        else
            return 0;
    }

    public static String getString(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (prefs.contains(key))
            return prefs.getString(key, null);
        else
            return null;
    }

    public static void putBoolean(String key, Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory values at once and writes them to disk in the background,
        // so a read right after this call already sees the new value.
        editor.apply();
    }

    public static void putFloat(String key, Context context, float value) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putInt(String key, Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(String key, Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
