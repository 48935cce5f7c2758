/*
 * Presents one message of an IMAP folder as a read-only mail message. Envelope data, flags,
 * headers, body structure and content are loaded from the server on first use and then cached.
 * Each server access synchronizes on the folder's shared lock and gets the store protocol through
 * getProtocol. It checks that the message is not expunged, then maps protocol failures to
 * folder-closed or mail exceptions. Multipart bodies become a BodyPartArray of IMAPBodyPart
 * objects addressed by dotted section ids. Encapsulated messages become NestedIMAPMessage objects
 * that borrow their parent's lock, protocol and expunge state. Bodies that are large or of unknown
 * size are read in chunks through IMAPInputStream.
 */
package mail.imap;

import app.util.AppUtils;

import support.DataBuffer;
import support.FetchException;
import support.MessageRemovedException;
import support.MimeUtil;

import mail.AddressParser;
import mail.MimeEntity;
import mail.MimeEntity.MultipartBase;
import mail.MimeBodyPart;
import mail.DataContent;
import mail.DataContent.Parts;
import mail.FlagChange;
import mail.Folder;
import mail.InternetHeaders;
import mail.MailException;
import mail.Message2;
import mail.MessagePart;
import mail.MimeTypes.ContentType;
import mail.ParameterList;
import mail.MimeMultipart;
import mail.StoreClosedException;

import mail.imap.FetchResponse.Literal;
import mail.imap.FetchResponse.Section;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Package-private fields and setters such as setFlags and setHeaders let other classes in this
 * package supply data that would otherwise be fetched on demand. Getters that read only the
 * envelope return null when no envelope was set. Every setter a client might use to change the
 * message throws IllegalStateException.
 */
public class IMAPMessage
extends Message2
{
    protected
    IMAPMessage( ImapFolder folder, int index )
    {
        super(folder, index);
    }


    @Override
    public void
    setHeader( String name, String value )
    {
        // Headers come from the server, so local edits are refused.
        throw new IllegalStateException();
    }


    @Override
    public synchronized FlagChange
    getCurrentFlags()
    {
        // loadFlags fetches only while flags is null, so once flags are held this call does not
        // refresh them from the server. A failure here is only printed; the result then comes from
        // the superclass without a fresh load.
        try {
            checkNotExpunged();
            loadFlags();
        } catch(MailException ex) {
            ex.printStackTrace();
        }
        return super.getCurrentFlags();
    }


    // used by nested messages, which share the parent's
    // protocol and lock
    protected IMAPMessage(ImapFolder folder)
    {
        super(folder);
    }


    @Override
    public MessagePart
    getFrom()
    {
        // Falls back to the envelope's sender list when the from list is null or empty. Only the
        // first address is returned. For example, from empty and sender [a] gives a.
        FetchResponse.EnvelopeData env = envelope;
        if(env == null)
            return null;
        List stack = env.from;
        if (stack == null || stack.isEmpty())
            stack = env.sender;
        if (stack != null && !stack.isEmpty())
            return (MessagePart) stack.get(0);
        return null;
    }

    @Override
    public Date
    getReceivedDate()
    {
        if(internalDate == null)
            return null;
        // Returns a copy so a caller changing the Date cannot alter the stored internal date.
        return new Date(internalDate.getTime());
    }


    @Override
    public List
    getRecipients( RecipientType type )
    {
        // TO, CC and BCC come straight from the envelope, and the envelope's own lists are
        // returned. Other types go to the superclass, but only when an envelope exists; with no
        // envelope every type gives null.
        FetchResponse.EnvelopeData env = envelope;
        if(env == null)
            return null;
        if(type == RecipientType.TO)
            return env.to;
        if(type == RecipientType.CC)
            return env.cc;
        if(type == RecipientType.BCC)
            return env.bcc;
        return super.getRecipients(type);
    }


    @Override
    public List
    getReplyTo()
    {
        FetchResponse.EnvelopeData env = envelope;
        if(env == null)
            return null;
        return env.replyTo;
    }


    @Override
    public Date
    getSentDate()
    {
        FetchResponse.EnvelopeData env = envelope;
        if(env == null)
            return null;
        if(env.date == null)
            return null;
        // A copy is returned so callers cannot change the envelope's date.
        return new Date(envelope.date.getTime());
    }


    @Override
    public String
    getSubject()
    {
        // The decoded subject is cached in subject, so the envelope's raw subject is decoded only
        // on the first call that finds it.
        if(subject != null)
            return subject;
        FetchResponse.EnvelopeData env = envelope;
        if(env == null)
            return null;
        return subject = Message2.decodeSubject(env.subject);
    }

    @Override
    public synchronized void
    updateFlags( FlagChange flags, boolean method )
    throws MailException
    {
        // Takes this message's monitor before the folder lock, the same order used by the
        // synchronized load methods. A command failure is reported as the folder being closed. A
        // connection failure is wrapped in MailException without releasing the protocol.
        synchronized(getProtocolLock()) {
            try {
                ImapProtocol p = getProtocol();
                checkNotExpunged();
                p.storeFlags( sequenceNumber, flags, method);
            } catch(ImapProtocol.CommandException ex) {
                throw new Folder.FolderClosedException(folder,
                                                    ex.getMessage());
            } catch(ImapProtocol.ConnectionException ce) {
                throw new MailException(ce);
            }
        }
    }

    @Override
    public void
    writeTo( OutputStream stream )
    throws IOException
    {
        // Every MailException raised while fetching is turned into an IOException that keeps only
        // its message text.
        try {
            Literal literal;
            synchronized(getProtocolLock()) {
                try {
                    ImapProtocol p = getProtocol();
                    checkNotExpunged();
                    // Rev1 servers get the section named by sectionId. Older servers get the raw
                    // message through fetchRawSection with no section name.
                    if(p.isRev1())
                        literal = p.fetchSection( this, sectionId );
                    else
                        literal = p.fetchRawSection( this, null );
                } catch(StoreClosedException ex) {
                    throw new MessageRemovedException( ex.getMessage() );
                } catch(ImapProtocol.CommandException cex) {
                    throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
                } catch(ImapProtocol.ConnectionException cex) {
                    // releaseProtocol can itself throw a folder-closed exception, or a
                    // StoreClosedException if the message was expunged meanwhile. Either one
                    // replaces the MailException below.
                    releaseProtocol();
                    throw new MailException(cex);
                }
            }
            // The literal is fully fetched by now. Copying happens after the lock is left, so a
            // slow output stream does not hold up other users of the folder's protocol.
            InputStream content = null;
            if(literal != null)
                content = literal.getStream();
            if(content == null)
                throw new IOException( "No content" );
            // Copies in 1024-byte blocks until read reports end of stream. The input stream is not
            // closed here.
            byte bytes[] = new byte[1024];
            int len;
            while((len = content.read( bytes )) != -1)
                stream.write( bytes, 0, len );
        } catch(MailException mf) {
            throw new IOException( mf.getMessage() );
        }
    }

    @Override
    public Collection
    getAllHeaders()
    throws MailException
    {
        // Unlike getHeader, this forces the headers to be fetched before the superclass lists
        // them.
        checkNotExpunged();
        loadHeaders();
        return super.getAllHeaders();
    }


    /** Returns the bodystructure of this message. */
    FetchResponse.BodyStructureData
    getBodyStructure()
    {
        // Does not fetch; returns null until the body structure has been loaded or set.
        return bodyStructure;
    }


    /** Returns the content ID of this message. */
    @Override
    public String
    getContentID()
    throws MailException
    {
        checkNotExpunged();
        // loadBodyStructure either leaves bodyStructure non-null or throws, so the field read
        // below cannot be null.
        loadBodyStructure();
        return bodyStructure.id;
    }


    /** Returns the envelope of this message. */
    FetchResponse.EnvelopeData
    getEnvelope()
    {
        return envelope;
    }


    /** Returns the underlying data input stream to this message. */
    @Override
    public InputStream
    getInputStream()
    throws MailException
    {
        Literal literal;
        synchronized(getProtocolLock()) {
            try {
                ImapProtocol p = getProtocol();
                checkNotExpunged();
                // Older servers get the TEXT section through a raw fetch in a single request.
                if(p.isRev1() == false) {
                    literal = p.fetchRawSection( this, "TEXT" );
                } else {
                    // The size from the body structure decides between one fetch and chunked
                    // streaming. Without a body structure the size is unknown (-1), and no body
                    // structure is fetched just for this.
                    int size;
                    // if bodystructure != null, then it has the byte size
                    if(bodyStructure != null)
                        size = bodyStructure.size;
                    else
                        size = -1;
                    String id = prefixSectionId("TEXT");
                    // Unknown or large bodies are streamed. For example, a size of 300000 exceeds
                    // 262144 and gets an IMAPInputStream, while 100000 is fetched in one request.
                    // The stream is returned while the lock is still held, but it touches the
                    // server only on its first read.
                    if((size == -1) || (size > MAX_IMAP_INLINE_SIZE))
                        return new IMAPInputStream(this, id, size);
                    literal = p.fetchPartialSection( this, id, size );
                }
            } catch(ImapProtocol.CommandException cex) {
                throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
            } catch(ImapProtocol.ConnectionException cex) {
                releaseProtocol();
                throw new MailException(cex);
            }
        }
        InputStream content = null;
        if(literal != null)
            content = literal.getStream();
        if(content == null)
            throw new MailException( "No content" );
        return content;
    }


    @Override
    public ContentType
    getContentType()
    throws MailException
    {
        // The expunge check runs even when the content type is already cached.
        checkNotExpunged();
        if(contentType == null) {
            loadBodyStructure();
            // The result is cached, and getDataHandler fills the same cache, so the body structure
            // is consulted at most once for the type.
            contentType = bodyStructure.getContentType();
        }
        return contentType;
    }

    @Override
    public String
    getEncoding()
    throws MailException
    {
        // Loads the body structure if needed and returns its transfer encoding, which may be null.
        checkNotExpunged();
        loadBodyStructure();
        return bodyStructure.encoding;
    }


    /** Returns the flags held locally, without fetching them
     *  from the server.
     */
    public FlagChange
    getFlags()
    { return flags; }

    @Override
    public synchronized DataContent
    getDataHandler()
    throws MailException
    {
        // The content is built only once. For bodies that are neither multipart nor nested on a
        // rev1 server, nothing is assigned here, and the superclass's getDataHandler supplies the
        // handler.
        checkNotExpunged();
        if( content == null ) {
            loadBodyStructure();
            if(contentType == null)
                contentType = bodyStructure.getContentType();
            if( bodyStructure.isMulti() ) {
                BodyPartArray multipart;
                // Part ids are prefixed with this message's sectionId. For a top-level message
                // they are "1", "2", and so on.
                multipart = new BodyPartArray( this,
                                                bodyStructure.bodies,
                                                sectionId,
                                                this );
                content = new DataContent.MultipartContent( multipart );
            } else if( bodyStructure.isNested()
                       && isRev1Server() ) {
                // A top-level message whose body is itself a message gets nested id "1". Inside
                // section "2" the nested id becomes "2.1".
                String id = sectionId;
                if(id == null)
                    id = "1";
                else
                    id = id + ".1";
                NestedIMAPMessage nestedMessage;
                // The first entry of the body structure's bodies describes the encapsulated
                // message's own structure. The envelope comes from this body structure, not from
                // this message's envelope.
                nestedMessage = new NestedIMAPMessage( this,
                                                       (FetchResponse.BodyStructureData) bodyStructure
                                                           .bodies.get(0),
                                                       bodyStructure.envelope,
                                                       id );
                content = new DataContent.MessageContent( nestedMessage,
                                                     contentType );
            }
        }
        return super.getDataHandler();
    }


    /** Sets the flags for this message. */
    void
    setFlags( FlagChange flagchange )
    { flags = flagchange; }

    /**
     * Callers that install headers here must also call setHeadersLoaded(true). Otherwise getHeader
     * keeps returning null, and loadHeaders later fetches and replaces them.
     */
    void
    setHeaders( InternetHeaders inethead )
    { headers = inethead; }

    void setHeadersLoaded(boolean val)
    { headersLoaded = val; }

    boolean isHeadersLoaded()
    { return headersLoaded; }


    /**
     * Most server accesses in this file call this before using the fetched result.
     * NestedIMAPMessage redirects it to the top of its chain of parents.
     */
    protected void checkNotExpunged()
    throws StoreClosedException
    {
        if(expunged)
            throw new StoreClosedException();
    }


    @Override
    protected void
    removeHeader( String contentID )
    {
        // Header removal is refused, as with every other local edit.
        throw new IllegalStateException();
    }


    /** Returns the content type of this message if it is known. */
    @Override
    public String
    toString()
    {
        // Reads the field once into a local, so the null check and the call see the same value.
        ContentType contentType = this.contentType;
        if(contentType != null)
            return contentType.toString();
        return super.toString();
    }


    @Override
    public void
    setDataHandler( DataContent content )
    {
        // Content is derived from the server's body structure and cannot be replaced.
        throw new IllegalStateException();
    }


    // access to the imap folder objects
    protected Object
    getProtocolLock()
    { return ((ImapFolder)folder).lock; }


    /**
     * Waits for the folder to leave idle before reading the protocol, so a command is not sent
     * while idling. A null protocol means the folder is closed. Callers in this file call it while
     * holding getProtocolLock().
     */
    protected ImapProtocol
    getProtocol()
    throws Folder.FolderClosedException
    {
        ((ImapFolder)folder).waitForIdle();
        ImapProtocol p = ((ImapFolder)folder).storeProtocol;
        if(p == null)
            throw new Folder.FolderClosedException(folder);
        return p;
    }


    // generate a section string
    private String
    prefixSectionId( String id )
    {
        // Builds a section name under this message. With sectionId "2", "TEXT" becomes "2.TEXT".
        // At the top level (sectionId null) the name is used unchanged.
        if(sectionId == null)
            return id;
        else
            return sectionId + "." + id;
    }


    // release the protocol.
    protected void
    releaseProtocol()
    throws Folder.FolderClosedException, StoreClosedException
    {
        // A failure to release because of a command error is reported as the folder being closed.
        // A connection error is ignored.
        synchronized(getProtocolLock()) {
            try {
                ImapProtocol p = getProtocol();
                p.release();
            } catch(ImapProtocol.CommandException cex) {
                throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
            } catch(ImapProtocol.ConnectionException ce) {
                // ignore a failure to release the protocol
            }
        }

        // fail if the message has been expunged meanwhile
        checkNotExpunged();
    }


    protected int
    getMessageNumber()
    {
        // NestedIMAPMessage overrides this to use its parent's number.
        return getNumber();
    }


    /**
     * Returns the raw field, which stays -1 unless set elsewhere in this package. A nested message
     * holds a copy taken at construction.
     */
    public int getSequenceNumber()
    { return sequenceNumber; }


    /**
     * Cache of the decoded subject, filled by getSubject.
     */
    private String subject;

    /** The date for this message, stored in the
     *  IMAP internal date.
     */
    Date internalDate;


    // the size of this message
    int size = -1;

    /** The sequence number for this message */
    volatile int sequenceNumber = -1;

    /** The headers are loaded? */
    private volatile boolean headersLoaded;

    /** The content type for this message.  Needs to be held
     *  specifically for loading subpart types.
     */
    private ContentType contentType;

    /** Where this message lives in the tree.  If null, then
     *  this is the top level.
     */
    protected String sectionId;

    /** The envelope data for getting top level headers. */
    protected FetchResponse.EnvelopeData envelope;

    /** The bodystructure data */
    protected FetchResponse.BodyStructureData bodyStructure;


    @Override
    public List
    getHeader( String name )
    {
        // Never fetches. Until headers are loaded by getAllHeaders, getMatchingHeaders or
        // setHeadersLoaded, every name gives null.
        if(!canProvideHeader(name))
            return null;
        else
            return headers.getHeader(name);
    }


    /**
     * Any name is answered once headers are loaded, and none before, so the name itself is not
     * consulted.
     */
    boolean
    canProvideHeader( String name )
    {
        // headers can only be provided once they are loaded
        if(headersLoaded)
            return true;
        else
            return false;
    }


    @Override
    public String
    getJoinedHeader( String name, String string1 )
    {
        // Goes through getHeader first, so unloaded headers and absent names both give null before
        // headers is touched. The second argument is passed on unchanged.
        if(getHeader(name) == null)
            return null;
        return headers.getJoinedHeader( name, string1 );
    }


    @Override
    public Collection
    getMatchingHeaders( String list[] )
    throws MailException
    {
        // Like getAllHeaders, this forces a header fetch before filtering.
        checkNotExpunged();
        loadHeaders();
        return super.getMatchingHeaders(list);
    }


    @Override
    public int
    getSize()
    {
        // Returns the size field as set in this package, and -1 when it was never set. Nested
        // messages report their body structure size instead.
        return size;
    }


    /** Returns true if the store protocol is rev1 */
    protected boolean
    isRev1Server()
    throws Folder.FolderClosedException
    {
        // Unlike getProtocol, this neither waits for idle nor takes the folder lock; it only reads
        // the protocol's revision. A null protocol means the folder is closed.
        ImapProtocol p = ((ImapFolder)folder).storeProtocol;
        if(p == null)
            throw new Folder.FolderClosedException(folder);
        return p.isRev1();
    }


    /**
     * Fetches BODYSTRUCTURE at most once per message. The early return skips the expunge check, so
     * callers perform it themselves.
     */
    private synchronized void
    loadBodyStructure()
    throws MailException
    {
        // if the body structure data exists, then return
        if(bodyStructure != null)
            return;
        synchronized(getProtocolLock()) {
            try {
                checkNotExpunged();
                // else we need to fetch the bodystructure
                bodyStructure = getProtocol()
                                            .fetchBodyStructure(this);
            } catch(ImapProtocol.CommandException cex) {
                throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
            } catch(ImapProtocol.ConnectionException cex) {
                releaseProtocol();
                throw new MailException(cex);
            }
            // A fetch that returns nothing is treated as a failure. The protocol is released
            // first, and since the field stays null the next call tries again.
            if(bodyStructure == null) {
                releaseProtocol();
                throw new MailException( "Unable to load BODYSTRUCTURE" );
            }
        }
    }


    /**
     * Fetches flags only while none are held.
     */
    private synchronized void
    loadFlags()
    throws MailException
    {
        if(flags == null) {

            AppUtils.logError("Loading flags");

            synchronized(getProtocolLock()) {
                try {
                    ImapProtocol p = getProtocol();
                    checkNotExpunged();
                    flags = p.fetchFlags(this);
                    // if flags==null then it couldn't be loaded.
                    // make a new set of flags anyway.
                    if(flags == null)
                        flags = new FlagChange();
                } catch(ImapProtocol.CommandException cex) {
                    throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
                } catch(ImapProtocol.ConnectionException cex) {
                    releaseProtocol();
                    throw new MailException(cex);
                }
            }
        }
    }


    private synchronized void
    loadHeaders()
    throws MailException
    {
        // Runs once. After success, headersLoaded and headers are set together.
        if(headersLoaded)
            return;

        // at this point, headers exist if headersLoaded == true,
        // otherwise, they don't.
        ByteArrayInputStream stream = null;
        synchronized(getProtocolLock()) {
            try {
                ImapProtocol p = getProtocol();
                checkNotExpunged();
                Literal literal;
                // Rev1 servers are asked for the HEADER section under this message's id, for
                // example "2.HEADER" for a nested message. Older servers get a raw HEADER fetch.
                if(p.isRev1())
                    literal = p.fetchSection( this,
                                              prefixSectionId("HEADER") );
                else
                    literal = p.fetchRawSection( this, "HEADER" );
                if(literal != null)
                    stream = literal.getStream();
            } catch(ImapProtocol.CommandException cex) {
                throw new Folder.FolderClosedException(folder,
                                                cex.getMessage());
            } catch(ImapProtocol.ConnectionException cex) {
                releaseProtocol();
                throw new MailException(cex);
            }
        }
        // A missing literal or stream means the header fetch failed.
        if(stream == null)
            throw new MailException("Cannot load header");

        // Parsing happens outside the folder lock. headersLoaded is set only after the headers are
        // built, so a parse failure leaves the message unloaded and the next call retries.
        headers = new InternetHeaders(stream);
        headersLoaded = true;
    }


    // the byte size for an imap stream buffer.
    private static final int MAX_IMAP_INLINE_SIZE = 262144;
    /**
     * Extra bytes added to the chunk size when sizing an IMAPInputStream's buffer.
     */
    private static final int BUFFER_PADDING = 64;
    /**
     * Chunk size used for the buffer when the body's size is unknown.
     */
    private static final int DEFAULT_IMAP_INLINE_SIZE = 65536;


    /**
     * Reads one section lazily in chunks through fetchPartialChunk. offset counts the bytes
     * already taken from the server. Each request asks for MAX_IMAP_INLINE_SIZE bytes at that
     * offset, and a shorter reply marks the end.
     */
    private static class IMAPInputStream
    extends InputStream{

        IMAPInputStream( IMAPMessage msg,
                         String sectionID,
                         int sZ )
        {
            message = msg;
            sectionId = sectionID;
            int chunkSize;
            // The buffer is sized to the expected data. An unknown size (-1) gives 65536 + 64 =
            // 65600 bytes, 300000 is capped to 262144 + 64, and 1000 gives 1064.
            if( sZ == -1 )
                chunkSize = DEFAULT_IMAP_INLINE_SIZE;
            else if( sZ > MAX_IMAP_INLINE_SIZE )
                chunkSize = MAX_IMAP_INLINE_SIZE;
            else
                chunkSize = sZ;
            buffer = new DataBuffer(BUFFER_PADDING + chunkSize);
            offset = 0;
        }


        /**
         * Once done is set this returns without changing pos or limit, so the read methods report
         * end of stream.
         */
        private void
        fillBuffer()
        throws IOException
        {
            if(done)
                return;
            // fill the buffer for another set of reads
            ImapProtocol p;
            Section result;
            DataBuffer resultBuf = null;
            synchronized(message.getProtocolLock()) {
                try {
                    p = message.getProtocol();
                    // Checks isExpunged directly so an expunged message fails with
                    // MessageRemovedException, not StoreClosedException.
                    if( message.isExpunged() )
                        throw new MessageRemovedException(
                                            "No content for expunged message" );
                    result = p.fetchPartialChunk( message,
                                                  sectionId,
                                                  offset,
                                                  IMAPMessage
                                                    .MAX_IMAP_INLINE_SIZE,
                                                  buffer );
                } catch(ImapProtocol.ConnectionException cex) {
                    releaseFetch();
                    throw new IOException( cex.getMessage() );
                } catch(Folder.FolderClosedException fex) {
                    throw new FetchException( fex.getFolder(),
                                              fex.getMessage() );
                }
                if(result != null)
                    resultBuf = result.getBuffer();
                if(resultBuf == null) {
                    releaseFetch();
                    throw new IOException("No content");
                }
            }
            // The read pointers address the result buffer's own array from its start offset. Only
            // count bytes of it are valid.
            data = resultBuf.getBytes();
            pos = resultBuf.getStart();
            int count = resultBuf.getCount();
            limit = pos + count;
            offset += count;
            // A chunk shorter than the requested size ends the stream. For 300000 bytes, the first
            // chunk brings 262144 bytes and offset becomes 262144; the second brings 37856 and
            // sets done. For exactly 262144 bytes a further request is made, and a count of 0 sets
            // done.
            if(count < IMAPMessage.MAX_IMAP_INLINE_SIZE)
                done = true;
        }


        /**
         * Works like releaseProtocol for the stream, reporting failures as FetchException. An
         * expunge detected after the release becomes MessageRemovedException.
         */
        private void
        releaseFetch()
        throws FetchException, MessageRemovedException
        {
            synchronized(message.getProtocolLock())  {
                try {
                    ImapProtocol p = message.getProtocol();
                    p.release();
                } catch(ImapProtocol.CommandException cex) {
                    throw new FetchException( message.folder,
                                              cex.getMessage() );
                } catch(Folder.FolderClosedException fex) {
                    throw new FetchException( fex.getFolder(),
                                              fex.getMessage() );
                } catch(ImapProtocol.ConnectionException cex) {
                    // if we can't release it, then
                    // there will be a leak since we can't
                    // reuse the protocol object from now on.
                }
            }
            if(message.isExpunged())
                throw new MessageRemovedException();
        }


        /**
         * Counts only the bytes left in the current chunk. It never fetches, so 0 does not mean
         * end of stream.
         */
        @Override
        public synchronized int
        available()
        { return (limit - pos); }


        @Override
        public synchronized int
        read()
        throws IOException
        {
            if(pos >= limit) {
                fillBuffer();
                if(pos >= limit)
                    return -1;
            }
            // Masking with 255 returns the byte as 0 to 255, keeping -1 free to mean end of
            // stream.
            return data[pos++] & 255;
        }


        @Override
        public synchronized int
        read( byte abyte0[], int off, int count )
        throws IOException
        {
            // When the current chunk is used up, one fetch is made before giving up. A request for
            // more bytes than the chunk holds gets a short read of what remains in that chunk.
            int len = limit - pos;
            if(len <= 0) {
                fillBuffer();
                len = limit - pos;
                if(len <= 0)
                    return -1;
            }
            if(len < count)
                count = len;
            System.arraycopy( data, pos, abyte0, off, count );
            pos += count;
            return count;
        }


        private final IMAPMessage message;
        private final String sectionId;
        private final DataBuffer buffer;
        // the data read in, a pointer to the next byte
        // to read, and what is one past the last byte in it
        private byte data[];
        /**
         * Index in data of the next byte to return.
         */
        private int pos;
        /**
         * One past the last valid byte of the current chunk in data.
         */
        private int limit;
        /**
         * Number of section bytes fetched so far, used as the start of the next chunk request.
         */
        private int offset;
        /**
         * Set once a chunk comes back shorter than MAX_IMAP_INLINE_SIZE.
         */
        private boolean done;
    }


    /**
     * Holds a fixed array of IMAPBodyPart objects built eagerly, one for each body structure
     * entry, so the part count never changes after construction.
     */
    private static class BodyPartArray
    extends MultipartBase
    implements Parts.Provider
    {
        @Override
        public MimeBodyPart
        getBodyPart( int i )
        {
            // An index outside 0 to getCount()-1 fails with ArrayIndexOutOfBoundsException.
            return parts[i];
        }


        protected
        BodyPartArray( MimeEntity parent,
                       List bodyStructCol,
                       String tag,
                       IMAPMessage msg )
        {
            super(parent);

            int count = bodyStructCol.size();
            parts = new MimeBodyPart[count];
            for( int i = 0; i < count; i++ ) {
                String id;
                // Section ids count from 1 under the given tag. Tag "2" gives "2.1" and "2.2", and
                // a null tag gives "1" and "2".
                if( tag == null )
                    id = Integer.toString(i+1);
                else
                    id = tag + "." + (i+1);
                FetchResponse.BodyStructureData data;
                data = (FetchResponse.BodyStructureData)
                        bodyStructCol.get(i);
                parts[i] = new IMAPBodyPart( data, id, msg );
            }
        }


        @Override
        public int
        getCount()
        { return parts.length; }


        private final MimeBodyPart parts[];
    }



    /**
     * Stands for one MIME part identified by its section id. Type, size, encoding, disposition and
     * parameters come from the body structure. Headers and bytes are fetched through the owning
     * message's protocol and lock.
     */
    private static class IMAPBodyPart
    extends MimeBodyPart
    {

        protected IMAPBodyPart(
            FetchResponse.BodyStructureData data,
            String id,
            IMAPMessage msgptr )
        {
            super(msgptr.folder);
            sectionInfo = data;
            contentType = data.getContentType();
            sectionId = id;
            message = msgptr;
        }

        /**
         * Looks for a charset parameter on this part's type, then on the enclosing multipart's
         * type, then on the entity holding that multipart. If that entity is another IMAPBodyPart,
         * the search repeats from there, climbing toward the message. A failure to read the
         * entity's type is printed and the search goes on.
         */
        private String
        findCharset()
        {
            String charset = charsetOf(getContentType());
            if(charset != null)
                return charset;
            MimeMultipart parentPart = this.parent;
            charset = charsetOf( parentPart.getContentType() );
            if(charset != null)
                return charset;
            MimeEntity account = parentPart.parent;
            try {
                charset = charsetOf(account.getContentType());
                if(charset != null)
                    return charset;
            } catch(MailException ex) {
                ex.printStackTrace();
            }

            if(account instanceof IMAPBodyPart) {
                IMAPBodyPart part = (IMAPBodyPart) account;
                return part.findCharset();
            } else {
                return null;
            }
        }


        /**
         * Gives null for a null type or a type without a charset parameter.
         */
        private static String charsetOf(ContentType ct)
        {
            if(ct != null) {
                String charset = ct.getParameter( "charset" );
                if(charset != null)
                    return charset;
            }
            return null;
        }

        @Override
        public void
        setHeader( String name, String string1 )
        {
            // Part headers come from the server and cannot be changed.
            throw new IllegalStateException();
        }

        @Override
        public void
        updateHeaders()
        {
        }


        private synchronized void
        loadSectionHeaders()
        throws MailException
        {
            // Loads at most once. headersLoaded is set only after success, so a failed attempt is
            // retried on the next call.
            if(headersLoaded)
                return;

            // An InternetHeaders is created only when none exists. Loaded or synthesized headers
            // are added to any already present.
            if(headers == null)
                headers = new InternetHeaders();
            synchronized(message.getProtocolLock()) {
                try {
                    ImapProtocol p = message.getProtocol();
                    message.checkNotExpunged();
                    // Rev1 servers return the part's own MIME header block as section id plus
                    // ".MIME", for example "2.1.MIME".
                    if(p.isRev1()) {
                        Section section;
                        section = p.fetchSection( message,
                                                  sectionId + ".MIME" );
                        if(section == null)
                            throw new MailException(
                                                "Failed to fetch headers" );
                        ByteArrayInputStream stream = section.getStream();
                        if(stream == null)
                            throw new MailException(
                                                "Failed to fetch headers" );
                        headers.load(stream);
                    } else {
                        // the following are minimum necessities
                        // to get section data properly
                        headers.addHeader( "Content-Type", contentType.toString());
                        headers.addHeader( "Content-Transfer-Encoding", sectionInfo.encoding );
                        // the actual other valid content headers
                        String val = sectionInfo.description;
                        if(val != null)
                            headers.addHeader( "Content-Description", val );
                        val = sectionInfo.id;
                        if(val != null)
                            headers.addHeader( "Content-ID", val );
                    }
                } catch(ImapProtocol.CommandException cex) {
                    throw new Folder.FolderClosedException(message.folder,
                                                    cex.getMessage());
                } catch(ImapProtocol.ConnectionException cex) {
                    throw new MailException(cex);
                }
            }
            headersLoaded = true;
        }


        @Override
        public Collection
        getAllHeaders()
        throws MailException
        {
            loadSectionHeaders();
            return super.getAllHeaders();
        }

        /**
         * Answered from the body structure without a server request, and possibly null.
         */
        @Override
        public String
        getContentID()
        {
            return sectionInfo.id;
        }

        @Override
        public InputStream
        getInputStream()
        throws MailException
        {
            Section section;
            synchronized(message.getProtocolLock()) {
                try {
                    ImapProtocol p = message.getProtocol();
                    message.checkNotExpunged();
                    int sz;
                    // On rev1 servers, a size of -1 or above 262144 is streamed in chunks. Smaller
                    // parts are fetched in one request.
                    if(p.isRev1()) {
                        sz = sectionInfo.size;
                        if((sz == -1)
                          || (sz > IMAPMessage.MAX_IMAP_INLINE_SIZE))
                            return new IMAPInputStream( message,
                                                        sectionId,
                                                        sectionInfo.size );
                    }
                    // Older servers always reach this single fetch, whatever the size. For
                    // example, a 500000-byte part is streamed on a rev1 server but fetched whole
                    // on an older one.
                    section = p.fetchPartialSection( message,
                                                     sectionId,
                                                     sectionInfo.size );
                } catch(ImapProtocol.CommandException cex) {
                    throw new Folder.FolderClosedException( message.folder,
                                                            cex.getMessage() );
                } catch(ImapProtocol.ConnectionException cex) {
                    throw new MailException(cex);
                }
            }
            InputStream content = null;
            if(section != null)
                content = section.getStream();
            if(content == null)
                throw new MailException("No content");
            return content;
        }

        @Override
        public ContentType
        getContentType()
        {
            return contentType;
        }

        @Override
        public synchronized DataContent
        getDataHandler()
        throws MailException
        {
            // Built once. Parts that are neither multipart nor nested on a rev1 server leave
            // content to the superclass's getDataHandler.
            if(content == null) {
                if(sectionInfo.isMulti()) {
                    BodyPartArray multiPart;
                    // Child parts are numbered under this part's id, so part "2" has children
                    // "2.1", "2.2", and so on.
                    multiPart = new BodyPartArray(this,
                                    sectionInfo.bodies, sectionId, message);
                    content = new DataContent.MultipartContent(multiPart);
                } else
                if(sectionInfo.isNested() && message.isRev1Server()) {
                    if(sectionInfo.bodies == null)
                        throw new MailException("Invalid nested message");
                    NestedIMAPMessage nestedMessage;
                    // The nested message takes this part's own id. Its body and headers then
                    // resolve through prefixSectionId, so part "3" yields "3.TEXT" and "3.HEADER".
                    nestedMessage = new NestedIMAPMessage( message,
                                            (FetchResponse.BodyStructureData) sectionInfo.bodies.get(0),
                                            sectionInfo.envelope,
                                            sectionId );
                    content = new DataContent.MessageContent( nestedMessage,
                                                         contentType );
                }
            }
            return super.getDataHandler();
        }

        @Override
        public void
        setBody( MimeMultipart spanactionhandler )
        {
            // The body comes from the server's structure and cannot be replaced.
            throw new IllegalStateException();
        }



        @Override
        public String
        getDisposition()
        { return sectionInfo.disposition; }

        @Override
        public String
        getEncoding()
        { return sectionInfo.encoding; }


        @Override
        public String
        getFileName()
        throws AddressParser
        {
            // The disposition parameter filename is preferred. When it is absent, the content
            // type's name parameter is used. The result is null if neither exists.
            String filename = null;
            ParameterList param = sectionInfo.dParams;
            if(param != null)
                filename = param.get("filename");
            if(filename == null) {
                param = sectionInfo.cParams;
                if(param != null)
                    filename = param.get("name");
            }
            if(filename!=null) {
                // Try MIME-decoding the name first.  If that leaves it
                // unchanged, reinterpret its bytes with the charset
                // of this part or of its parents, and fall back on
                // the original name.
                try {
                    String transientName;
                    // If decoding changes the text, the name held MIME-encoded words and the
                    // decoded form is returned. A plain name comes back unchanged and goes on to
                    // the charset step.
                    transientName = MimeUtil.decodeText(filename);
                    if(!transientName.equals(filename))
                        return transientName;
                    transientName = findCharset();
                    if(transientName == null)
                        transientName = filename;
                    else {
                        try {
                            // The name's bytes in the platform default charset are reread in the
                            // charset found for this part or its parents. An unknown charset keeps
                            // the name as given.
                            transientName = new String(filename.getBytes(),
                                                       transientName);
                        } catch(UnsupportedEncodingException ex) {
                            transientName = filename;
                        }
                    }
                    return transientName;
                } catch(UnsupportedEncodingException uex) {
                    // The checked exception from decodeText is rethrown as AddressParser.
                    throw new AddressParser("Can't decode filename");
                }
            }
            return filename;
        }


        @Override
        public List
        getHeader( String name )
        {
            // A failed header load is swallowed, so a fetch failure looks the same as an absent
            // header.
            try {
            loadSectionHeaders();
            } catch(MailException ex) {
                return null;
            }
            return super.getHeader( name );
        }


        @Override
        public Collection
        getMatchingHeaders( String list[] )
        throws MailException
        {
            loadSectionHeaders();
            return super.getMatchingHeaders(list);
        }


        /**
         * Comes from the body structure, so no server request is made.
         */
        @Override
        public int
        getSize()
        { return sectionInfo.size; }


        // description the section
        @Override
        public String
        toString()
        {
            // Produces text such as "type: <content type> sectionId: 1.2 " with a trailing space.
            // If neither value is set, the result is an empty string.
            StringBuilder result = new StringBuilder();
            if(contentType != null) {
                result.append("type: ").append(contentType).append(' ');
            }
            if(sectionId != null)
                result.append("sectionId: ").append(sectionId).append(' ');
            return result.toString();
        }


        @Override
        public void
        setDataHandler( DataContent datacontent )
        {
            throw new IllegalStateException();
        }


        // whether the section headers have been loaded
        private boolean headersLoaded;

        /**
         * Taken from the body structure in the constructor and never fetched again.
         */
        private final ContentType contentType;

        /**
         * Body structure entry describing this part and, for multipart or nested parts, its
         * children.
         */
        private final FetchResponse.BodyStructureData sectionInfo;

        /**
         * Dotted section number of this part within the top-level message, such as "2.1".
         */
        private final String sectionId;

        /**
         * Owning message whose protocol, lock and expunge state serve every fetch for this part.
         * It may itself be a NestedIMAPMessage.
         */
        private final IMAPMessage message;
    }


    /**
     * Stands for a message carried inside a part. It has no folder entry of its own, so lock,
     * protocol, expunge state, message number and server revision all come from its parent. Its
     * body structure, envelope and section id are fixed at construction.
     */
    private static class NestedIMAPMessage
    extends IMAPMessage
    {

        NestedIMAPMessage( IMAPMessage msg,
                           FetchResponse.BodyStructureData data,
                           FetchResponse.EnvelopeData envdata,
                           String id )
        {
            // Uses the constructor without a message index. The folder is the parent's.
            super((ImapFolder) msg.folder);
            parent = msg;
            bodyStructure = data;
            envelope = envdata;
            sectionId = id;
            // The sequence number is copied once here, while getMessageNumber asks the parent on
            // each call.
            sequenceNumber = msg.sequenceNumber;
        }

        @Override
        public boolean
        isExpunged()
        {
            // Expunge state follows the parent, and through it the top-level message.
            return parent.isExpunged();
        }


        @Override
        public synchronized void
        updateFlags( FlagChange flagchange, boolean flag )
        {
            // Flag changes are refused on an encapsulated message.
            throw new IllegalStateException();
        }


        @Override
        protected void checkNotExpunged()
        throws StoreClosedException
        {
            // Delegates to the parent, so a chain of nested messages fails as soon as the
            // top-level message is expunged.
            parent.checkNotExpunged();
        }


        /**
         * Every nested level shares the top-level message's folder lock.
         */
        @Override
        protected Object
        getProtocolLock()
        { return parent.getProtocolLock(); }


        @Override
        protected ImapProtocol
        getProtocol()
        throws Folder.FolderClosedException
        {
            // The parent supplies the protocol, including its wait for idle and closed-folder
            // check.
            return parent.getProtocol();
        }


        @Override
        protected int
        getMessageNumber()
        { return parent.getMessageNumber(); }


        @Override
        public int
        getSize()
        {
            // The inherited size field stays -1 for nested messages, so the size comes from the
            // body structure.
            return bodyStructure.size;
        }


        // nested imap messages live on rev1 servers
        @Override
        protected boolean
        isRev1Server()
        throws Folder.FolderClosedException
        {
            // Defers to the parent for the server revision.
            return parent.isRev1Server();
        }


        /**
         * Either the top-level message or another NestedIMAPMessage when messages are nested more
         * than one level deep.
         */
        private final IMAPMessage parent;
    }
}
