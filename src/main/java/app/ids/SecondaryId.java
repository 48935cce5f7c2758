/*
 * Provides a single integer resource identifier, fixed by a static initializer.
 */
package app.ids;

public abstract class SecondaryId {
    public static final int resourceId;

    static {
        resourceId = 2131099765;
    }
}
