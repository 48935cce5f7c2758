package mail;

/**
 * A search criterion. Stores turn it into their own query syntax (IMAP SEARCH through
 * ImapProtocol.SearchBuilder); the kinds of criteria are subclasses.
 */
public abstract class SearchTerm {
}
