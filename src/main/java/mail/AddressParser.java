package mail;

/**
 * A header value (address list, file name, date) could not be parsed or decoded.
 */
public class AddressParser extends MailException {
    public AddressParser(String message) {
        super(message);
    }

    /** An address list that is not valid RFC 5322 syntax, or not exactly the single address asked for. */
    public static class AddressParseException extends AddressParser {
        public AddressParseException() {
            super("Invalid address");
        }

        public AddressParseException(String message) {
            super(message);
        }
    }
}
