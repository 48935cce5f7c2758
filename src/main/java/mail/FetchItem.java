package mail;

/** The parts of a message that Folder.fetchItems can load in one round trip. */
public enum FetchItem {
    SIZE, ENVELOPE, FLAGS, CONTENT_INFO, UID, HEADERS
}
