package pop;

import mail.FlagChange;
import mail.InternetHeaders;
import mail.MailException;
import mail.MimeTypes.ContentType;
import mail.Message2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * A message in a POP3 maildrop, known by its UIDL and size. Its header fields are fetched with
 * TOP n 0 and the whole message with RETR, each when first needed; what was fetched is kept.
 */
public class PopMessage extends Message2 {
    private final String uid;
    private final int size;
    /** The whole message once RETR has fetched it. */
    private Message2 data;

    PopMessage(PopFolder folder, int msgnum, String uid, int size) {
        super(folder, msgnum);
        this.uid = uid;
        this.size = size;
        flags = new FlagChange();
    }

    /** The UIDL of the message. */
    public String getUid() {
        return uid;
    }

    /** The size the server gave in LIST. */
    @Override
    public int getSize() {
        return size;
    }

    void renumber(int msgnum) {
        this.msgnum = msgnum;
    }

    void markExpunged() {
        expunged = true;
    }

    /** Fetches the header fields with TOP unless they are here. */
    synchronized void loadHeaders() throws MailException {
        if (headers == null)
            headers = new Message2(session, new ByteArrayInputStream(((PopFolder) folder).fetch(this, false))).getHeaders();
    }

    /** Fetches the whole message with RETR unless it is here. */
    synchronized Message2 loadContent() throws MailException {
        if (data == null) {
            data = new Message2(session, new ByteArrayInputStream(((PopFolder) folder).fetch(this, true)));
            headers = data.getHeaders();
        }
        return data;
    }

    /** Header getters that can't throw fetch the fields too; they find none when that fails. */
    private void tryLoadHeaders() {
        try {
            loadHeaders();
        } catch (MailException ignore) {
        }
    }

    @Override
    public List getHeader(String name) {
        tryLoadHeaders();
        return super.getHeader(name);
    }

    @Override
    public InternetHeaders getHeaders() {
        tryLoadHeaders();
        return headers;
    }

    @Override
    public Collection getAllHeaders() throws MailException {
        loadHeaders();
        return super.getAllHeaders();
    }

    @Override
    public Collection getMatchingHeaders(String[] names) throws MailException {
        loadHeaders();
        return super.getMatchingHeaders(names);
    }

    /** The type of the whole message; the message is fetched first, as its body will be read next. */
    @Override
    public ContentType getContentType() throws MailException {
        loadContent();
        return super.getContentType();
    }

    /** The body as transferred, fetched with RETR when first needed. */
    @Override
    public InputStream getInputStream() throws MailException {
        return loadContent().getInputStream();
    }
}
