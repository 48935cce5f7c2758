/*
 * Tests AppUtils' string encryption and its log routing. The password tests round-trip values
 * through encryptString and decryptString. The log test hands AppUtils.init a context that
 * implements AppUtils.LogSink and later a plain one, and checks which lines reach the sink's
 * stream. The context given to init is held as static state, so resetLog hands back a plain
 * wrapper after every test to keep a stream from one test out of the next.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.ContextWrapper;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {
    @After
    public void resetLog() {
        AppUtils.init(new ContextWrapper(null));
    }

    /** Host passwords are stored with encryptString and read back at start with decryptString. */
    @Test
    public void storedPasswordIsNotPlainAndDecryptsToTheOriginal() {
        // The non-ASCII characters check that the round trip keeps more than ASCII.
        String password = "s3cret pässword";
        String stored = AppUtils.encryptString(password);
        assertNotEquals(password, stored);
        // The stored value must differ from both the plain text and its plain Base64 form, so it
        // is neither unchanged nor merely encoded.
        assertNotEquals(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP), stored);
        assertEquals(password, AppUtils.decryptString(stored));
    }

    /** A value that was never encrypted (not whole cipher blocks) is read back unchanged. */
    @Test
    public void unencryptedValueDecryptsToItself() {
        String stored = Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP);
        assertEquals("abc", AppUtils.decryptString(stored));
    }

    /** Once init is given the app, log lines go to the app's log stream (its log file while open). */
    @Test
    public void logLinesGoToTheAppsLogStreamAfterInit() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Autoflush pushes each println through to the byte buffer before the assertion reads it.
        PrintStream stream = new PrintStream(file, true);
        AppUtils.init(new LoggingApp(stream));
        AppUtils.logDebug("Updating badge count to %d", 3);
        AppUtils.logError("DB UUID mismatch");
        // The %d format takes 3. Carriage returns are stripped so that platform line separators
        // compare equal.
        assertEquals("Updating badge count to 3\nDB UUID mismatch\n", file.toString().replace("\r", ""));

        // After init gets a context that is not a LogSink, the warning must not reach the earlier
        // stream.
        AppUtils.init(new ContextWrapper(null));
        AppUtils.logWarning("only to logcat");
        assertFalse(file.toString().contains("logcat"));
    }

    /**
     * A ContextWrapper with a null base is enough here; init only has to see a LogSink that
     * supplies the stream.
     */
    private static class LoggingApp extends ContextWrapper implements AppUtils.LogSink {
        private final PrintStream stream;

        LoggingApp(PrintStream stream) {
            super(null);
            this.stream = stream;
        }

        @Override
        public PrintStream getLogStream() {
            return stream;
        }
    }
}
