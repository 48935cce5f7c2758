/*
 * Exports one message without blocking the caller: a BackgroundTask builds the message's MIME form
 * with a MimeBuilder for its account, writes it to the download folder, and afterwards a toast
 * shows either the saved path or the error text.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.actionbar.ActionItemBar;
import app.util.AppUtils;
import app.util.BackgroundTask;
import mail.MailSession;

/**
 * Saves one message as an .eml file, named after its subject, in the download folder; a toast
 * tells where, or what went wrong.
 */
public class ExportAction extends ActionItemBar.RunnableItem {
	private final MailMessage message;

	public ExportAction(Fragment fragment, MailMessage message) {
		super(R.string.export_message, R.drawable.ic_save);
		this.message = message;
	}

	@Override public void run() {
		final ProfiMailApp app = message.getApp();
		new BackgroundTask("Export message") {
			String result;

			@Override protected void doInBackground2() {
				try {
					// The builder needs a real Account, so a message without one goes straight to
					// the catch and its text is shown.
					if (!(message.getAccount() instanceof Account))
						throw new IllegalStateException("Message has no account");
					// File-name characters such as / and : become underscores, so "Re: a/b" gives
					// "Re_ a_b.eml", and a missing or blank subject gives "message.eml".
					String name = message.subject == null ? "" : message.subject.replaceAll("[/\\\\?*:\"<>|]", "_").trim();
					File dir = AppUtils.getDownloadDir();
					dir.mkdirs();
					File file = new File(dir, (name.isEmpty() ? "message" : name) + ".eml");
					MailMessage.MimeBuilder b = message.new MimeBuilder((Account) message.getAccount(), new MailSession(AppUtils.getTempDir(app)));
					b.finishParts();
					OutputStream os = new FileOutputStream(file);
					try {
						b.writeTo(os);
					} finally {
						os.close();
					}
					result = app.getString(R.string.saved) + ": " + file;
				} catch (Exception e) {
					// String.valueOf turns a null message into "null", so the toast still has
					// text.
					result = String.valueOf(e.getMessage());
				}
			}

			@Override protected void onPostExecute() {
				app.showToast(result);
			}
		}.execute2();
	}
}
