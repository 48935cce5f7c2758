/*
 * Saves accounts, folders, messages and attachments through the model classes, drops the caches
 * with resetCachedData, loads again with loadAccounts, and checks what came back. The first test
 * covers the stats stored by updateStats, the outbox's rowId, and the unified inbox, which takes
 * only the visible account's inbox. The second covers message fields, flags and attachments, and
 * their removal through Message2.deleteFromDb.
 */
package com.elnerel.PM.CoreObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.elnerel.PM.ProfiMailApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The model stored and read back through its own code: folder counts, the outbox and the unified
 * inbox of the accounts, and a message with its flags and attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStorageTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	/**
	 * The account is saved before its inbox because the inbox is stored under a.rowId. visible
	 * decides whether the unified inbox includes that inbox.
	 */
	private Account newAccount(String name, boolean visible) {
		Account a = new Account(app);
		a.name = name;
		a.email = name.toLowerCase() + "@example.org";
		a.incoming.protocol = "imap";
		a.incoming.host = "127.0.0.1";
		a.outgoing.protocol = "smtp";
		a.setVisible(visible);
		a.saveAccount(0);
		a.createInboxFolder().saveToDb(a.rowId);
		return a;
	}

	@Test
	public void countsOutboxAndUnifiedInboxAreReadBack() {
		assertTrue(app.loadAccounts());
		Account shown = newAccount("Shown", true);
		Account hidden = newAccount("Hidden", false);
		Folder2 inbox = shown.findConnectedChild();
		List<Message2> messages = new ArrayList<>();
		// The four messages are: 0 unread, 16 read, 16|8 read and starred (8 is what isFlagged
		// reports below), and 64|2, the deleted one. That gives read 2 and unread 1.
		for (int flags : new int[]{0, 16, 16 | 8, 64 | 2}) {
			MailMessage m = new MailMessage(inbox);
			m.setFlags(flags);
			m.saveToDatabase();
			messages.add(m);
		}
		// updateStats computes the counts from these messages and stores them, as the reloaded
		// stats show.
		inbox.updateStats(messages);
		long outboxId = app.getOutbox().rowId;

		app.resetCachedData();
		assertTrue(app.loadAccounts());
		Account shown2 = app.findAccountById(shown.rowId);
		Folder2 inbox2 = shown2.findConnectedChild();
		Folder2.FolderStats stats = inbox2.getStatsObject();
		// The deleted message counts nowhere; the starred one is read.
		assertEquals(2, stats.read);
		assertEquals(1, stats.unread);
		assertTrue(stats.hasStarred);
		// loadMessages still returns all four rows, the deleted one included.
		assertEquals(4, inbox2.loadMessages().size());

		AccountFolder outbox = app.getOutbox();
		assertEquals(outboxId, outbox.rowId);
		assertTrue(outbox.isOutbox());
		assertSame(outbox, app.findFolderById(outboxId));

		AccountsFolder unified = app.getUnifiedFolder();
		Collection<Folder2> folders = unified.getFolders();
		// The unified folder holds only the visible account's inbox.
		assertEquals(Arrays.asList(inbox2), new ArrayList<>(folders));
		assertTrue(UnifiedFolder.includes(inbox2));
		assertFalse(UnifiedFolder.includes(app.findAccountById(hidden.rowId).findConnectedChild()));
		assertSame(unified, app.findFolderById(unified.rowId));
	}

	@Test
	public void messageWithFlagsAndAttachmentsIsReadBackAndDeleted() {
		assertTrue(app.loadAccounts());
		Account acc = newAccount("Mail", true);
		Folder2 inbox = acc.findConnectedChild();

		MailMessage m = new MailMessage(inbox);
		m.subject = "Report";
		m.messageId = "abc@example.org";
		m.references = "r1@example.org r2@example.org";
		m.setFlags(0x100);
		m.saveToDatabase();
		assertTrue(m.isSaved());
		Attachment file = new Attachment(m);
		file.fileName = "report.pdf";
		file.mimeType = "application/pdf";
		file.setSize(1234);
		// insertEmpty stores the attachment row without content. Name, type and size are what is
		// read back.
		file.insertEmpty();
		Attachment inline = new Attachment(m);
		inline.fileName = "logo.png";
		inline.contentId = "logo";
		inline.insertEmpty();

		// These flags are set after the message was saved, and the reload below shows that setFlag
		// also writes them to the database.
		m.setFlag(16, true);
		m.setFlag(8, true);

		MailMessage back = null;
		// The messages are read fresh from the database, and the one with m's rowId is picked.
		for (Object o : inbox.loadMailMessages(false))
			if (((MailMessage) o).rowId == m.rowId)
				back = (MailMessage) o;
		assertNotNull(back);
		assertEquals("Report", back.subject);
		assertEquals("abc@example.org", back.messageId);
		assertEquals(Arrays.asList("r1@example.org", "r2@example.org"), Arrays.asList(back.getReferenceIds()));
		assertTrue(back.isSeen());
		assertTrue(back.isFlagged());
		assertTrue(back.hasAttachments());
		assertFalse(back.isDeleted());

		Message2.AttachmentList atts = back.getAttachments();
		assertEquals(1, atts.files.size());
		assertEquals("report.pdf", atts.files.get(0).fileName);
		assertEquals(1234, atts.files.get(0).getSize());
		// The attachment with a contentId is listed among inline files and found by that id
		// through findByName; the other one goes to files.
		assertEquals(1, atts.inlineFiles.size());
		assertSame(atts.inlineFiles.get(0), atts.findByName("logo"));
		assertTrue(atts.findByName("logo").isInline());

		// Deleting a message also deletes its attachments and its search entry.
		Message2.deleteFromDb(app.getDatabase(), Arrays.asList((Message2) back));
		assertEquals(0, DatabaseUtils.queryNumEntries(app.getDatabase(), "messages", "_id=" + m.rowId));
		assertEquals(0, DatabaseUtils.queryNumEntries(app.getDatabase(), "attachments", "msgId=" + m.rowId));
		assertEquals(0, DatabaseUtils.queryNumEntries(app.getDatabase(), "search", "docid=" + m.rowId));
	}
}
