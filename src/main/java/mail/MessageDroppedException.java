package mail;

import java.io.IOException;

/**
 * A message could not be written out (for example an attachment file is gone), so it is left out
 * of an upload instead of failing the whole batch.
 */
public class MessageDroppedException extends IOException {
    public MessageDroppedException(String message, Throwable cause) {
        super(message, cause);
    }
}
