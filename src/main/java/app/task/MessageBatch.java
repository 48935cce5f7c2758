/*
 * Collects changed stored messages and groups their server copies by the exact bits to set or
 * clear. Each group then goes to the folder in one setFlags call. flagMask limits the bits to
 * those the folder can hold. commit pushes flags first and then clears dirty state in one
 * transaction, so a server error leaves the dirty bits in place.
 */
package app.task;

import mail.FlagChange;
import mail.Folder;
import mail.MailException;
import mail.imap.ImapFolder;
import pop.PopFolder;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.elnerel.PM.CoreObjects.Message2;

import java.util.ArrayList;
import java.util.Collection;

public class MessageBatch {
	private final Folder folder;
	private final int flagMask;
	private final Collection pending = new ArrayList();
	private FlagSparseArray clearFlags;
	private FlagSparseArray setFlags;

	/**
	 * One list of server messages per distinct bit combination.
	 */
	private static class FlagSparseArray extends SparseArray<MessageList> {
		void addFlagged(int flags, mail.Message2 m) {
			MessageList list = (MessageList) get(flags);
			if (list == null) {
				list = new MessageList();
				put(flags, list);
			}
			list.add(m);
		}

		void applyTo(Folder f, boolean on) throws MailException {
			// Clears only after every group is sent; a failure leaves the groups in place.
			for (int i = size(); --i >= 0;) {
				FlagChange flags = Message2.toImapFlags(keyAt(i));
				MessageList messages = (MessageList) valueAt(i);
				try {
					f.setFlags(messages, flags, on);
				} catch (IllegalStateException e) {
					throw new MailException(e);
				}
			}
			clear();
		}
	}

	private static class MessageList extends ArrayList<mail.Message2> {
	}

	public MessageBatch(Folder folder) {
		this.folder = folder;
		flagMask = computeFlagMask(folder);
	}

	/**
	 * POP gives 2, other non-IMAP folders 0, and IMAP with user flags 255. Otherwise 191 loses 32
	 * without $Forwarded and 128 without $Sent, so a folder with neither gives 31.
	 */
	public static int computeFlagMask(Folder folder) {
		if (folder instanceof PopFolder)
			return 2;
		if (!(folder instanceof ImapFolder))
			return 0;
		FlagChange flags = folder.getFlags();
		if (flags.has(FlagChange.FlagType.USER))
			return 255;
		int mask = 191;
		if (!flags.hasCustom("$Forwarded"))
			mask = 159;
		if (!flags.hasCustom("$Sent"))
			mask &= -129;
		return mask;
	}

	/**
	 * Queues a message only to clear its dirty bits, with no server change.
	 */
	public void add(Message2 msg) {
		pending.add(msg);
	}

	public void addMessage(Message2 msg, mail.Message2 mailMsg) {
		int i;
		// Each dirty bit the folder supports goes to set or clear by its current value: dirty 5
		// with bit 4 on and bit 1 off gives set 4 and clear 1.
		int dirty = msg.getDirtyBits() & this.flagMask;
		int set = 0;
		int clear = 0;
		while (dirty != 0) {
			i = Integer.highestOneBit(dirty);
			if (msg.hasAnyFlag(i)) {
				set |= i;
			} else {
				clear |= i;
			}
			dirty ^= i;
		}
		if (set != 0) {
			if (this.setFlags == null)
				this.setFlags = new FlagSparseArray();
			this.setFlags.addFlagged(set, mailMsg);
		}
		if (clear != 0) {
			if (this.clearFlags == null)
				this.clearFlags = new FlagSparseArray();
			this.clearFlags.addFlagged(clear, mailMsg);
		}
		pending.add(msg);
	}

	public void applyFlagChanges() throws MailException {
		if (this.setFlags != null)
			this.setFlags.applyTo(this.folder, true);
		if (this.clearFlags != null)
			this.clearFlags.applyTo(this.folder, false);
	}

	public void commit(SQLiteDatabase db) throws MailException {
		applyFlagChanges();
		saveMessages(db);
	}

	/**
	 * Clears dirty flags of all queued messages in one transaction, then empties the queue.
	 */
	public void saveMessages(SQLiteDatabase db) {
		if (pending.isEmpty())
			return;
		db.beginTransaction();
		try {
			for (Message2 m : (Collection<Message2>) this.pending)
				m.clearDirtyFlags();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		this.pending.clear();
	}
}
