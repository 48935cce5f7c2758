package app.task;

import mail.Connection;
import mail.MailException;
import mail.MailSession;
import mail.MailStore;

import unnamed.SmtpProtocol;

import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.R;

/**
 * Sends the messages waiting in the outbox, each through the SMTP server of the account it is
 * sent from, on the task's own thread. A sent message leaves the outbox for the account's Sent
 * folder; on an account that keeps Sent on the server, the copy is then uploaded there. A failure
 * leaves the message in the outbox with the error shown there, and sending starts again when the
 * network comes back.
 */
public class RefreshTask extends MailTask implements Runnable, Connection.ProgressListener {
	/** The bits of a local copy that waits for its upload to Sent. */
	private static final int UPLOAD_FLAGS = 0x2000 | 0x4000;

	private final AccountFolder outbox;
	private volatile int progress = -1;

	public RefreshTask(AccountFolder outbox) {
		super(outbox.account, outbox);
		this.outbox = outbox;
		start2(this);
	}

	@Override
	public void run() {
		try {
			runWork(null);
			unregisterOnUi();
		} catch (MailException e) {
			openAsync(e.getMessage());
		}
	}

	/** The outbox has no server of its own: store is not used. */
	@Override
	protected boolean runWork(MailStore store) throws MailException {
		if (app.config.offline || !app.isNetworkConnected())
			throw new MailException(app.getString(app.config.offline ? R.string.offline : R.string.no_network));
		MailException failed = null;
		for (Object o : outbox.loadMailMessages(false)) {
			if (cancelled2)
				break;
			MailMessage m = (MailMessage) o;
			// a draft stays in the outbox until the composer sends it
			if (m.isDraft())
				continue;
			Account account = (Account) outbox.findPosition(m).first;
			if (account == null)
				throw new MailException(app.getString(R.string.cannot_refresh));
			// a message that fails stays, and the ones behind it are still sent
			try {
				send(account, m);
			} catch (MailException e) {
				failed = e;
			}
		}
		if (failed != null)
			throw failed;
		return true;
	}

	private void send(Account account, MailMessage m) throws MailException {
		progress = 0;
		Connection smtp = account.openConnection();
		try {
			smtp.login();
			((SmtpProtocol) smtp).send(m.new MimeBuilder(account, new MailSession(app.getCacheDir())), this);
		} finally {
			try {
				smtp.close();
			} catch (MailException e) {
				e.printStackTrace();
			}
		}
		Folder2 sent = account.findSpecialFolder((byte) 3);
		if (sent != null) {
			MailMessage copy = new MailMessage(sent);
			m.copyTo(copy);
			// sent and seen, and on its way to the server's Sent folder where there is one
			int bits = 0x80 | 0x10 | (account.isSaveSentEnabled() ? UPLOAD_FLAGS : 0);
			copy.updateFlagsInDb(bits, 0x80 | 0x10 | UPLOAD_FLAGS);
			ListChangeListener.SortedMessageList added = new ListChangeListener.SortedMessageList(sent, ListChangeListener.SortedMessageList.SORT_DATE);
			added.add(copy);
			app.postEvent(101, added);
			sent.scheduleSave();
		}
		ListChangeListener.IdList removed = new ListChangeListener.IdList(outbox);
		removed.add(m.rowId);
		m.delete2();
		app.postEvent(102, removed);
		outbox.scheduleSave();
		if (sent != null && account.isSaveSentEnabled())
			AppUtils.runOnMainThread(() -> sent.startUploadSearch(false));
	}

	@Override
	public void onProgress(float value) {
		int p = (int) (value * 1000);
		if (p != progress) {
			progress = p;
			finishTask();
		}
	}

	@Override
	public int getMax() {
		return progress;
	}

	@Override
	public String getName() {
		return "Sending messages";
	}

	@Override
	public CharSequence getTitle() {
		return app.getString(R.string.uploading_outbox);
	}
}
