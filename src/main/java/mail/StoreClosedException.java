package mail;

/**
 * The store's connection is gone, or the message was expunged from under the caller.
 */
public class StoreClosedException extends MailException {
    private final MailStore store;

    public StoreClosedException() {
        this(null, "Message has been expunged");
    }

    public StoreClosedException(MailStore store, String message) {
        super(message);
        this.store = store;
    }

    public MailStore getStore() {
        return store;
    }
}
