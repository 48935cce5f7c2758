/*
 * Downloads message bodies and attachments for a list of stored messages, using a worker's mail
 * connection. runWork pairs each stored message with its server copy and reports the ones not
 * found through onMissing. It then fetches content info and envelope in batches, plus headers on
 * IMAP. For each message it stores a freshly parsed body and attachment records, or reuses the
 * stored ones, and then saves any attachments still to download. Several messages are counted per
 * message and a single message per byte, through the inner listener. Results reach the callbacks
 * on the main thread.
 */
package app.task;

import mail.Folder;
import mail.MailException;
import mail.MailStore;
import mail.FetchItem;
import mail.FetchProfile;
import mail.imap.ImapFolder;
import pop.PopFolder;

import app.util.AppUtils;
import app.util.QuoteUtils.BodyText;
import app.util.QuoteUtils.SmimeParser;

import android.database.sqlite.SQLiteDatabase;

import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Attachment.AttachmentList;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BodyDownloadTask extends MailTask implements Folder.FolderCallbacks {
	private final TaskQueue owner;
	/**
	 * Copy of the given items, in their given order; runWork pairs entry i with entry i of the
	 * list that queryMessages returns.
	 */
	private final List messages;
	private final BodyCallbacks callbacks;
	/**
	 * Chooses the progress mode (attachment bytes for one message, message counts for several). It
	 * also makes a missing message an error.
	 */
	private final boolean singleMessage;
	/**
	 * Denominator for getMax and getFlags; zero means unknown, and the getters then report -1 or
	 * 0.
	 */
	private int totalCount;
	private int completedCount;
	private int processedCount;
	/**
	 * Shared by runWork and messageAdded, so setProgress runs at most once per 50 ms across both.
	 */
	private long lastUpdateTime;
	private final ProgressListener progressListener = new ProgressListener();
	public boolean forceReload;
	public boolean paused;

	public interface BodyCallbacks {
		void onBodyReady(Message2 message2, BodyText bodyText);
		void onMissing(Collection collection);
		void onError(String str);
	}

	/**
	 * Only acts for a single message; base holds the bytes already counted, so progress is base
	 * plus the attachment bytes saved so far.
	 */
	private class ProgressListener extends AppUtils.ProgressCallback {
		int base;

		@Override
		public void onProgress(long done) {
			if (singleMessage) {
				processedCount = base + (int) done;
				notifyUser();
			}
		}
	}

	public BodyDownloadTask(ProfiMailApp app, Folder2 folder, TaskQueue owner, BodyCallbacks callbacks, Collection items) {
		super(folder.getAccount(), folder);
		this.owner = owner;
		messages = new ArrayList(items);
		this.callbacks = callbacks;
		singleMessage = messages.size() == 1;
	}

	@Override
	protected boolean runWork(MailStore connection) throws MailException, IOException {
		Folder folder = getStore(connection);
		// POP gets batches of 40 instead of 200, and its attachments are saved without a progress
		// listener.
		boolean slowMode = folder instanceof PopFolder;
		Map mailToMsg = new HashMap();
		List mailMessages = queryMessages(folder, messages, true);
		Collection list = new ArrayList();
		for (int i = 0; i < mailMessages.size(); i++) {
			mail.Message2 msg2 = (mail.Message2) mailMessages.get(i);
			Message2 dbMessage = (Message2) messages.get(i);
			// A null entry means the server has no such message; it is reported as missing and
			// skipped.
			if (msg2 == null) {
				list.add(dbMessage);
			} else {
				mailToMsg.put(msg2, dbMessage);
			}
		}
		if (!list.isEmpty()) {
			if (callbacks != null) {
				AppUtils.runOnMainThread(() -> callbacks.onMissing(list));
			}
			// With several messages the rest still download; with one there is nothing left, so
			// the task fails.
			if (singleMessage)
				throw new MailException("Message doesn't exist on server");
		}
		ArrayList mailList = new ArrayList(mailToMsg.keySet());
		int count = mailList.size();
		// Only messages found on the server count, so 10 requested with 2 missing gives a total of
		// 8.
		if (!singleMessage) {
			totalCount = count;
			notifyUser();
		}
		SQLiteDatabase db = this.app.getDatabase();
		FetchProfile fetchProfile = new FetchProfile();
		fetchProfile.add(FetchItem.CONTENT_INFO);
		fetchProfile.add(FetchItem.ENVELOPE);
		if (folder instanceof ImapFolder)
			fetchProfile.add(FetchItem.HEADERS);
		int batchSize = slowMode ? 40 : 200;
		int pos = 0;
		while (pos < count && !cancelled2) {
			// With 450 messages and batches of 200 the sublists are 0-200, 200-400 and 400-450;
			// pos then becomes 600, which ends the loop.
			int end = pos + batchSize;
			List query = mailList.subList(pos, Math.min(count, end));
			// Passes this task as the folder callbacks, whose messageAdded advances
			// completedCount.
			folder.fetchItems(query, fetchProfile, this);
			Iterator it = query.iterator();
			while (it.hasNext()) {
				mail.Message2 mailMessage = (mail.Message2) it.next();
				if (cancelled2)
					break;
				Message2 dbMessage2 = (Message2) mailToMsg.get(mailMessage);
				BodyText bodyText;
				SmimeParser parser = new SmimeParser(account, mailMessage);
				Message2.AttachmentList parsed;
				// Signatures are rechecked on forceReload, for drafts, or when the freshly parsed
				// message is signed; the result goes to selectAvailable.
				boolean checkSignatures = forceReload;
				if (dbMessage2.isDraft())
					checkSignatures = true;
				// Body, flags and attachment records of one message commit together; an exception
				// rolls back only that message and then leaves runWork.
				db.beginTransaction();
				try {
					if (!dbMessage2.hasBody()) {
						bodyText = parser.buildBody();
						// The encryption level goes in bits 24-25 and a signature sets 0x4000000. The
						// second argument of updateFlagsInDb is the fixed mask of bits being updated.
						int flags = 0 | (!parser.inlineParts.isEmpty() ? 4096 : 0) | (!parser.attachments.isEmpty() ? 256 : 0) | (parser.securityLevel << 24) | (parser.signed ? 67108864 : 0);
						// The mask 117444864 covers 256, 4096, bits 24-25 and 0x4000000. A signed
						// message with one attachment at level 1 gives 256 + 16777216 + 67108864 =
						// 83886336.
						dbMessage2.updateFlagsInDb(flags, 117444864);
						dbMessage2.setBody(bodyText);
						parsed = parser.toAttachmentRecords(dbMessage2, db);
						if (parser.signed)
							checkSignatures = true;
					} else {
						bodyText = dbMessage2.getBody();
						parsed = dbMessage2.getAttachments();
					}
					if (!parsed.isEmpty()) {
						AttachmentList pending = parsed.selectAvailable(checkSignatures, true);
						if (!pending.isEmpty()) {
							if (singleMessage) {
								// Total is the message size plus the pending attachments: 50,000
								// plus 100,000 and 30,000 gives 180,000, so the bar starts at
								// 50,000 of 180,000, which getMax reports as 277.
								progressListener.base = parser.totalSize();
								processedCount = progressListener.base;
								totalCount = progressListener.base;
								Iterator it2 = pending.iterator();
								while (it2.hasNext())
									totalCount += ((Attachment) it2.next()).getSize();
							}
							parser.saveAttachments(db, pending, slowMode ? null : progressListener, null);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (!singleMessage) {
					processedCount += 1;
					long time = System.currentTimeMillis();
					if (lastUpdateTime == 0 || (int) (time - lastUpdateTime) > 50) {
						lastUpdateTime = time;
						setProgress(18);
					}
				}
				// Nothing is reported for a message whose body text is null.
				if (bodyText != null && callbacks != null) {
					final BodyText finalBodyText = bodyText;
					AppUtils.runOnMainThread(() -> callbacks.onBodyReady(dbMessage2, finalBodyText));
				}
			}
			pos = end;
		}
		return true;
	}

	@Override
	protected String mapFolderName(String msg) {
		return this.app.getString(R.string.err_cant_get_body, msg);
	}

	@Override
	public void openTarget(String msg) {
		super.openTarget(msg);
		if (callbacks != null) {
			callbacks.onError(msg);
		}
	}

	@Override
	public void messageAdded() {
		completedCount += 1;
		long time = System.currentTimeMillis();
		if (lastUpdateTime == 0 || (int) (time - lastUpdateTime) > 50) {
			lastUpdateTime = time;
			setProgress(18);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		progressListener.cancelled = true;
	}

	@Override
	public String getName() {
		return "Downloading bodies";
	}

	@Override
	public TaskQueue getQueue() {
		return owner;
	}

	/**
	 * Returns per mille, using long arithmetic so that byte counts near the int limit times 1000
	 * do not overflow.
	 */
	@Override
	public int getMax() {
		if (totalCount == 0)
			return -1;
		return (int) ((((long) processedCount) * 1000L) / ((long) totalCount));
	}

	/**
	 * A second per-mille value from completedCount, used only when several messages are
	 * downloaded.
	 */
	@Override
	public int getFlags() {
		if (totalCount == 0 || singleMessage)
			return 0;
		return (int) ((((long) completedCount) * 1000L) / ((long) totalCount));
	}

	@Override
	public CharSequence getTitle() {
		if (singleMessage)
			return null;
		return app.getString(R.string.downloading_messag);
	}

	/**
	 * finishTask runs only in the several-message mode; detach always runs.
	 */
	@Override
	public void unregister() {
		if (!singleMessage)
			finishTask();
		detach();
	}
}
