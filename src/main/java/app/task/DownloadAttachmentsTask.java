/*
 * Downloads a chosen set of one message's attachments over the worker's connection. runWork sums
 * their sizes for the progress total and finds the server message by UID, as an int on IMAP and as
 * a string on POP; any other folder type fails. It then parses the message and saves the
 * attachments. Bytes are reported through the inner listener, and each attachment through the
 * caller's listener.
 */
package app.task;

import mail.Folder;
import mail.MailException;
import mail.MailStore;
import mail.imap.ImapFolder;
import pop.PopFolder;

import app.util.AppUtils;
import app.util.QuoteUtils.SmimeParser;

import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Attachment.AttachmentList;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.IOException;
import java.util.Iterator;

public class DownloadAttachmentsTask extends MailTask {
	private final AttachmentList attachments;
	private final MailMessage message;
	private final AttachmentTaskListener parentTask;
	private int bytesDone;
	private int bytesTotal;

	public interface AttachmentListener {
		void onAttachment(Attachment attachment);
	}

	public interface AttachmentTaskListener extends AttachmentListener, ListChangeListener {
		void onDone();
	}

	private final ProgressListener progressListener = new ProgressListener();

	private class ProgressListener extends AppUtils.ProgressCallback {
		@Override
		public void onProgress(long done) {
			DownloadAttachmentsTask.this.bytesDone = (int) done;
			notifyUser();
		}
	}

	public DownloadAttachmentsTask(ProfiMailApp app, MailMessage source, AttachmentTaskListener cookie, AttachmentList attachments) {
		super(source.getFolder().getAccount(), source.getFolder());
		message = source;
		// Works on its own copy of the list, so later changes to the caller's list do not affect
		// it.
		this.attachments = new AttachmentList(attachments);
		parentTask = cookie;
	}

	@Override
	protected boolean runWork(MailStore connection) throws MailException, IOException {
		Folder folder = getStore(connection);
		Iterator it = attachments.iterator();
		// Sizes are summed before any download, so getMax has a fixed denominator.
		while (it.hasNext())
			bytesTotal += ((Attachment) it.next()).getSize();
		mail.Message2 emailMessage = null;
		if (folder instanceof ImapFolder) {
			emailMessage = ((ImapFolder) folder).getMessageByUid(message.getUidInt());
		} else if (folder instanceof PopFolder) {
			emailMessage = ((PopFolder) folder).getMessageByUid(message.getUid());
		} else {
			throw new MailException("Unsupported folder type " + folder.getClass().getSimpleName());
		}
		notifyUser();
		SmimeParser builder = new SmimeParser(account, emailMessage);
		// A parser error counts as the message being gone; the listener's onDone runs on the main
		// thread before the task fails.
		if (builder.error != null) {
			final AttachmentTaskListener attachmentTaskListener = parentTask;
			if (attachmentTaskListener != null) {
				AppUtils.runOnMainThread(() -> attachmentTaskListener.onDone());
			}
			throw new MailException("Message doesn't exist on server");
		}
		builder.saveAttachments(app.getDatabase(), attachments, progressListener, parentTask);
		return true;
	}

	@Override
	protected String mapFolderName(String errorMsg) {
		return "Can't download attachment: " + errorMsg;
	}

	@Override
	public void openTarget(String msg) {
		super.openTarget(msg);
		notifyUser();
	}

	@Override
	public void cancel() {
		super.cancel();
		progressListener.cancelled = true;
	}

	@Override
	public String getName() {
		return "Downloading attachments";
	}

	@Override
	public TaskQueue getQueue() {
		return message;
	}

	/**
	 * For example, 250,000 of 1,000,000 bytes gives 250; -1 means there is no total yet.
	 */
	@Override
	public int getMax() {
		if (bytesTotal == 0)
			return -1;
		return (int) ((((long) bytesDone) * 1000L) / ((long) bytesTotal));
	}

	@Override
	public CharSequence getTitle() {
		return app.getString(R.string.downloading_attac);
	}

	@Override
	public void unregister() {
		// finishTask runs only when more than one attachment was requested.
		if (attachments.size() > 1)
			finishTask();
		detach();
		notifyUser();
	}
}
