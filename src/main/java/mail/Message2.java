package mail;

import support.MimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A mail message: one in a folder of a store (subclasses fetch its data), one parsed from a
 * stream, or one being composed to be written out.
 */
public class Message2 extends MimeEntity {
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
    private static final String[] ZONES = {"UT", "GMT", "Z", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT"};
    private static final int[] ZONE_HOURS = {0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7};

    public enum RecipientType {
        TO("To"), CC("Cc"), BCC("Bcc");

        final String header;

        RecipientType(String header) {
            this.header = header;
        }
    }

    /** The folder of a message on a server, else null. */
    public Folder folder;
    protected FlagChange flags;
    protected boolean expunged;
    protected int msgnum;
    private int rawSize = -1;

    /** Message number msgnum of the folder. */
    protected Message2(Folder folder, int msgnum) {
        this(folder);
        this.msgnum = msgnum;
    }

    protected Message2(Folder folder) {
        super(folder != null && folder.store != null ? folder.store.session : null);
        this.folder = folder;
    }

    /** Parses a whole message (RFC 5322 with MIME), reading the stream to its end. */
    public Message2(MailSession session, InputStream in) throws MailException {
        super(session);
        flags = new FlagChange();
        byte[] data;
        try {
            data = DataContent.readAll(in);
        } catch (IOException e) {
            throw new MailException("Error reading message", e);
        }
        parse(data, 0, data.length);
        rawSize = data.length;
    }

    /** A new message to compose. */
    public Message2(MailSession session) {
        super(session);
        flags = new FlagChange();
        headers = new InternetHeaders();
    }

    public int getNumber() {
        return msgnum;
    }

    public boolean isExpunged() {
        return expunged;
    }

    public InternetHeaders getHeaders() {
        return headers;
    }

    /** The flags as held here; null for a message of a store whose flags are not loaded. */
    public FlagChange getFlags() {
        return flags;
    }

    /** A copy of the message's flags. */
    public FlagChange getCurrentFlags() {
        return flags == null ? new FlagChange() : new FlagChange(flags);
    }

    /** Sets (set true) or clears the given flags. */
    public void updateFlags(FlagChange change, boolean set) throws MailException {
        if (flags == null) flags = new FlagChange();
        if (set) flags.addAll(change);
        else flags.removeAll(change);
    }

    /** The first From address, else the Sender; null when there is none. */
    public MessagePart getFrom() {
        List<MessagePart> from = addresses("From");
        if (from == null || from.isEmpty()) from = addresses("Sender");
        return from == null || from.isEmpty() ? null : from.get(0);
    }

    public void setFrom(MessagePart address) {
        setHeader("From", address == null ? null : MimeUtil.fold(6, address.toString()));
    }

    /** The addresses of the To, Cc or Bcc header, or null when there is no such header. */
    public List getRecipients(RecipientType type) {
        return addresses(type.header);
    }

    public void setRecipients(RecipientType type, List<MessagePart> addresses) {
        setHeader(type.header, addresses == null || addresses.isEmpty() ? null
                : MessagePart.toString(addresses, type.header.length() + 2));
    }

    /** The Reply-To addresses, or the From address when there is no Reply-To. */
    public List getReplyTo() {
        List<MessagePart> list = addresses("Reply-To");
        if (list != null && !list.isEmpty()) return list;
        MessagePart from = getFrom();
        return from == null ? null : Collections.singletonList(from);
    }

    private List<MessagePart> addresses(String header) {
        String v = getJoinedHeader(header, ",");
        if (v == null) return null;
        try {
            return MessagePart.parseList(v, false);
        } catch (AddressParser.AddressParseException e) {
            return new ArrayList<>();
        }
    }

    /** The Date header; null when missing or unreadable. */
    public Date getSentDate() {
        return parseDate(getJoinedHeader("Date", null));
    }

    public void setSentDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        setHeader("Date", date == null ? null : f.format(date));
    }

    /** When the store received the message; null when not known. */
    public Date getReceivedDate() {
        return null;
    }

    public String getSubject() {
        return decodeSubject(getJoinedHeader("Subject", null));
    }

    public void setSubject(String subject) {
        setHeader("Subject", subject == null ? null : MimeUtil.fold(9, MimeUtil.encodeText(subject)));
    }

    /** Unfolds a raw subject and decodes its encoded words; a charset this runtime lacks leaves it as it is. */
    public static String decodeSubject(String raw) {
        if (raw == null) return null;
        String s = MimeUtil.unfold(raw);
        try {
            return MimeUtil.decodeText(s);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Sets the body to plain (plain true) or HTML text. */
    public void setBodyText(CharSequence text, boolean plain) {
        setContent(text == null ? "" : text.toString(), null, plain ? "plain" : "html");
    }

    /** The size of the whole message in bytes, or -1 when not known. */
    @Override
    public int getSize() {
        return rawSize >= 0 ? rawSize : getSizeLimit();
    }

    /** The size a composed message is expected to have, for progress; -1 when not known. */
    public int getSizeLimit() {
        return -1;
    }

    /** Adds MIME-Version to the content headers of a composed message. */
    @Override
    public void updateHeaders() throws MailException {
        super.updateHeaders();
        if (getHeader("MIME-Version") == null) setHeader("MIME-Version", "1.0");
    }

    /**
     * Reads an RFC 5322 date ("Tue, 1 Jul 2003 10:52:37 +0200 (CEST)"), also the obsolete forms
     * (two-digit years, zone names, no day name) and IMAP's "17-Jul-1996 02:44:25 -0700".
     * Returns null when day, month or year is missing.
     */
    public static Date parseDate(String s) {
        if (s == null) return null;
        s = MimeUtil.unfold(s).replaceAll("\\([^)]*\\)", " ");
        int day = -1, month = -1, year = -1, hour = 0, minute = 0, second = 0, offset = 0;
        List<String> tokens = new ArrayList<>();
        for (String t : s.trim().split("[\\s,]+")) {
            if (t.matches("\\d{1,2}-[A-Za-z]{3}-\\d{2,4}")) Collections.addAll(tokens, t.split("-"));
            else tokens.add(t);
        }
        for (String t : tokens) {
            if (t.isEmpty()) continue;
            char c = t.charAt(0);
            int m = t.length() >= 3 ? MONTHS.indexOf(t.substring(0, 3).toLowerCase(Locale.US)) : -1;
            if (t.indexOf(':') > 0) {
                String[] hms = t.split(":");
                try {
                    hour = Integer.parseInt(hms[0]);
                    minute = Integer.parseInt(hms[1]);
                    if (hms.length > 2) second = Integer.parseInt(hms[2]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            } else if ((c == '+' || c == '-') && t.length() == 5 && t.substring(1).matches("\\d{4}")) {
                int v = Integer.parseInt(t.substring(1));
                offset = (c == '-' ? -1 : 1) * (v / 100 * 60 + v % 100);
            } else if (t.matches("\\d+")) {
                int v = Integer.parseInt(t);
                if (t.length() <= 2 && day < 0) day = v;
                else year = t.length() == 2 ? (v < 50 ? 2000 + v : 1900 + v) : t.length() == 3 ? 1900 + v : v;
            } else if (m >= 0 && m % 3 == 0 && t.matches("[A-Za-z]+")) {
                month = m / 3;
            } else {
                for (int i = 0; i < ZONES.length; i++)
                    if (ZONES[i].equalsIgnoreCase(t)) offset = ZONE_HOURS[i] * 60;
            }
        }
        if (day < 0 || month < 0 || year < 0) return null;
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        return new Date(cal.getTimeInMillis() - offset * 60000L);
    }
}
