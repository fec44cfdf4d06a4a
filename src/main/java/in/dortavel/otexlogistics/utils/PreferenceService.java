/*
 * Wraps one private SharedPreferences file named "preferences" behind a lazily created shared
 * instance, with typed getters that use fixed defaults, plus setters. The boolean and long setters
 * write synchronously and report success. The int and string setters queue the write and return at
 * once.
 */
package in.dortavel.otexlogistics.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceService {

    public static final String AppPreference = "preferences";
    public static PreferenceService instance;
    public final SharedPreferences preferences;

    public PreferenceService(Context context) {
        preferences = context.getSharedPreferences(AppPreference, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used to open the file, and later contexts are ignored once
     * instance exists.
     */
    public static PreferenceService getPreferenceService(Context context) {
        if (instance == null) {
            instance = new PreferenceService(context);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns 0 when the key is missing, so a stored 0 and an absent key look the same. Use the
     * two-argument form to tell them apart.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    /**
     * Missing keys give null.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void removePreferencesByKeyName(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }

    public void resetPreferences() {
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
    }

    public boolean setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public boolean setLong(String key, Long value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Unboxes value, so a null Long throws NullPointerException here.
        editor.putLong(key, value);
        return editor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
