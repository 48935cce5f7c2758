package mail;

/**
 * Base of the checked exceptions of the mail layer (stores, folders, messages and their parts).
 */
public class MailException extends Exception {
    public MailException() {
    }

    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }

    public MailException(Throwable cause) {
        super(cause);
    }
}
