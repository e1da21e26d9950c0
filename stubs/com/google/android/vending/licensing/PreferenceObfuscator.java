// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

/** Shared preferences whose values are stored obfuscated; unreadable values read as the default. */
public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        preferences = sp;
        obfuscator = o;
    }

    public void putString(String key, String value) {
        if (editor == null) editor = preferences.edit();
        editor.putString(key, obfuscator.obfuscate(value, key));
    }

    public String getString(String key, String defValue) {
        String value = preferences.getString(key, null);
        if (value == null) return defValue;
        try {
            return obfuscator.unobfuscate(value, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
