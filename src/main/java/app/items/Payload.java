package app.items;

/**
 * What an {@link Item} carries.
 */
public interface Payload {
}
