package mail;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message written to a spool file, so that its exact size is known before it is sent (as an
 * IMAP literal for APPEND) and it can be sent with progress reports.
 */
public class MessageSink {
    private final File file;
    private final Connection.ProgressListener listener;

    /**
     * Writes the message to a temporary file under tempPrefix (a directory; null for the system
     * default). A message that cannot be written is MessageDroppedException; IOException is a
     * failure of the spool file itself.
     */
    public MessageSink(Message2 message, String tempPrefix, Connection.ProgressListener listener)
            throws MessageDroppedException, IOException {
        this.listener = listener;
        file = File.createTempFile("append", ".eml", tempPrefix == null ? null : new File(tempPrefix));
        final IOException[] fileError = new IOException[1];
        OutputStream out = new BufferedOutputStream(new FilterOutputStream(new FileOutputStream(file)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    throw fileError[0] = e;
                }
            }
        });
        try {
            message.writeTo(out);
            out.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
            file.delete();
            if (fileError[0] != null) throw fileError[0];
            throw new MessageDroppedException("Message can't be written: " + e.getMessage(), e);
        }
    }

    /** The message size in bytes. */
    public long size() {
        return file.length();
    }

    /** Copies the message to out, telling the listener the share sent after each block. */
    public void writeTo(OutputStream out) throws IOException {
        long total = Math.max(1, file.length()), sent = 0;
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sent += n;
                if (listener != null) listener.onProgress((float) sent / total);
            }
        } finally {
            in.close();
        }
    }

    /** Deletes the spool file. */
    public void close() {
        file.delete();
    }
}
