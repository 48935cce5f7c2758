package mail;

/** None of the messages an operation was given is still on the server. */
public class NoMessagesException extends MailException {
    public NoMessagesException(String message) {
        super(message);
    }
}
