/*
 * Exposes one constant integer resource identifier, assigned when the class loads.
 */
package app.ids;

public abstract class PrimaryId {
    public static final int resourceId;

    static {
        resourceId = 2130903481;
    }
}
