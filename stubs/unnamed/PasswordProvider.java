package unnamed;

import android.app.Activity;

/**
 * Stand-in for the sign-in service that hands the account editor a mail password for an address
 * (a sign-in service is not rebuilt here). It has no accounts, so every request is answered with
 * the error that no password is available.
 */
public final class PasswordProvider {
	public interface Callback {
		/** Exactly one of password and error is set. */
		void onResult(String password, String error);
	}

	private PasswordProvider() {
	}

	public static void request(Activity activity, String email, Callback callback) {
		callback.onResult(null, "No password available for " + email);
	}
}
