package mail;

import java.io.File;
import java.io.PrintStream;

/** What the mail layer needs from its host: where to spool temporary files and where debug output goes. */
public class MailSession {
    private final File tempDir;

    /** tempDir holds spool files of uploads, e.g. the application's cache directory. */
    public MailSession(File tempDir) {
        this.tempDir = tempDir;
    }

    public PrintStream getDebugOut() {
        return System.out;
    }

    /** The directory for temporary files, or null for the system default. */
    public String getTempPrefix() {
        return tempDir == null ? null : tempDir.getPath();
    }

    /** A message being composed cannot be completed (its parts or headers cannot be made). */
    public static class SessionException extends MailException {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
