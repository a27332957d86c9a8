/*
 * Keeps earned achievements as named boolean flags in the private preferences file "achievements",
 * which can be read back under the same name.
 */
package net.lorvetro.powerflow;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Achievements the player has earned, kept in SharedPreferences.
 */
public class Achievements {

    private final SharedPreferences preferences;

    public Achievements(Context context) {
        preferences = context.getSharedPreferences("achievements", Context.MODE_PRIVATE);
    }

    public void save(String name, boolean value) {
        // apply writes to disk in the background but updates the in-memory copy at once, so a read
        // right after sees the new flag.
        preferences.edit().putBoolean(name, value).apply();
    }
}
