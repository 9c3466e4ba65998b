// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

/** Shared preferences whose values go through an Obfuscator. */
public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    public void putString(String key, String value) {
        if (editor == null) editor = preferences.edit();
        editor.putString(key, obfuscator.obfuscate(value, key));
    }

    /** A missing value, or one that does not read back, gives defValue. */
    public String getString(String key, String defValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) return defValue;
        try {
            return obfuscator.unobfuscate(stored, key);
        } catch (Obfuscator.ValidationException e) {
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
