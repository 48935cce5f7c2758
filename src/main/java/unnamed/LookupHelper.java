package unnamed;

import android.content.Context;

/**
 * Looks up the app's string resources by name, for the protocol environment.
 */
public final class LookupHelper {
    private LookupHelper() {
    }

    /** Only plain resource names (letters, digits, underscores) can be looked up. */
    public static boolean canLookup(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /** @return the string resource of that name, or null when there is none */
    public static String lookup(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
