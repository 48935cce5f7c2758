package mail;

/** A part of a multipart body. */
public class MimeBodyPart extends MimeEntity {
    /** The multipart that holds this part. */
    protected MimeMultipart parent;

    /** A part of a message in that folder (its data is fetched by a subclass). */
    public MimeBodyPart(Folder folder) {
        super(folder != null && folder.store != null ? folder.store.session : null);
    }

    /** A new part, to be given content. */
    public MimeBodyPart(MailSession session) {
        super(session);
        headers = new InternetHeaders();
    }
}
