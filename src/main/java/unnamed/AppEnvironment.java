package unnamed;

import app.util.AppUtils;

import java.io.PrintStream;

/**
 * What the mail protocols need from the application: where to log and how much, the directory for
 * temporary mail files, host name look-ups and the app version.
 */
public interface AppEnvironment extends AppUtils.LogSink {
	/**
	 * The log file while one is open, else the fallback stream.
	 */
	@Override
	PrintStream getLogStream();

	/**
	 * Directory for temporary mail files, or null when there is no external storage.
	 */
	String getMailDir();

	/**
	 * 0 logs nothing, 7 logs everything.
	 */
	int getLogLevel();

	/**
	 * Resolves a name, or returns null when it can't be looked up.
	 */
	String lookup(String name);

	int getAppVersion();
}
