/*
 * Reads a boolean preference stored under this package's user node, or def when it is unset.
 */
package systemic;

import java.util.prefs.Preferences;

/**
 * The user's preferences.
 */
public class Prefs {

    public static boolean getValue(String key, boolean def) {
        return Preferences.userNodeForPackage(Prefs.class).getBoolean(key, def);
    }
}
