package unnamed;

/**
 * Mail hosts of the providers that PasswordProvider signs in to: a password it gives for one of
 * their servers is good for the other server too. PasswordProvider is a stand-in that serves no
 * provider, so no host is known.
 */
public final class EmailUtils {
	private EmailUtils() {
	}

	public static boolean isKnownHost(String host) {
		return false;
	}
}
