package support;

import java.io.IOException;

/** The message was expunged while its content was being read or written. */
public class MessageRemovedException extends IOException {
    public MessageRemovedException() {
        super("Message has been removed");
    }

    public MessageRemovedException(String message) {
        super(message);
    }
}
