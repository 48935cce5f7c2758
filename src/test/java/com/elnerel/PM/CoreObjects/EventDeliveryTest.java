/*
 * Checks the application's listener list. postEvent from any thread queues delivery on the main
 * looper; each event reaches every registered listener, in registration order, before the next
 * event; and removeListener ends delivery. The second test saves two inbox messages and sets flag
 * 16 on both through Message2.updateFlagsOfMessages. It expects one type-100 event that lists only
 * the message whose flag changed.
 */
package com.elnerel.PM.CoreObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnerel.PM.ProfiMailApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Events posted through the application reach its listeners on the main thread, in the order of
 * posting and of registration; message flag changes are posted per folder as ParentedList.Changed.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	@Test
	public void eventsReachListenersOnTheMainThreadInOrder() throws Exception {
		List<String> seen = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		// Only the test's own codes are recorded; the application posts events of its own.
		Listener first = (type, arg) -> {
			if (type < 60 || type > 62)
				return;
			seen.add("first " + type + " " + arg);
			threads.add(Thread.currentThread());
		};
		// A list screen hears events through ListChangeListener.onItemChanged.
		ListChangeListener second = (type, arg) -> {
			if (type < 60 || type > 62)
				return;
			seen.add("second " + type + " " + arg);
			threads.add(Thread.currentThread());
		};
		app.addListener(first);
		app.addListener(second);

		Thread worker = new Thread(() -> {
			app.postEvent(60, "a");
			app.postEvent(61, "b");
		});
		worker.start();
		// The worker is joined before the check, so an empty list proves postEvent returned
		// without calling any listener on its own thread.
		worker.join();
		assertTrue("nothing is delivered on the posting thread", seen.isEmpty());

		shadowOf(Looper.getMainLooper()).idle();
		// The expected order shows that both listeners hear 60 before either hears 61.
		assertEquals(Arrays.asList("first 60 a", "second 60 a", "first 61 b", "second 61 b"), seen);
		for (Thread t : threads)
			assertSame(Looper.getMainLooper().getThread(), t);

		app.removeListener(first);
		app.postEvent(62, "c");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("second 62 c", seen.get(seen.size() - 1));
		// After first is removed, event 62 adds exactly one entry, from second.
		assertEquals(5, seen.size());
		// second is removed as well, so the shared application holds neither listener after the
		// test.
		app.removeListener(second);
	}

	@Test
	public void flagChangesArePostedPerFolderForTheChangedMessagesOnly() {
		assertTrue(app.loadAccounts());
		Account acc = new Account(app);
		acc.name = "Events";
		acc.email = "ev@example.org";
		acc.incoming.protocol = "imap";
		acc.saveAccount(0);
		Folder2 inbox = acc.createInboxFolder();
		inbox.saveToDb(acc.rowId);

		MailMessage unread = new MailMessage(inbox);
		unread.subject = "unread";
		unread.saveToDatabase();
		MailMessage read = new MailMessage(inbox);
		read.subject = "read";
		// read already has flag 16, which isSeen reports below, so setting 16 changes only unread.
		read.setFlags(16);
		read.saveToDatabase();

		List<Object> payloads = new ArrayList<>();
		Listener l = (type, arg) -> {
			if (type == 100)
				payloads.add(arg);
		};
		app.addListener(l);
		Collection<Message2> both = Arrays.asList(unread, read);
		// Mask 16 with value 16 sets that bit. The returned map holds one Changed list per folder.
		Map<Folder, ParentedList.Changed> changed = Message2.updateFlagsOfMessages(both, 16, 16, true);
		shadowOf(Looper.getMainLooper()).idle();
		app.removeListener(l);

		// There is one event, because both messages share a folder. read, whose flag did not
		// change, is left out of its list.
		assertEquals(1, payloads.size());
		ParentedList.Changed list = (ParentedList.Changed) payloads.get(0);
		assertSame(inbox, list.folder);
		assertEquals(Arrays.asList((Message2) unread), list);
		// The event carries the very list object that the method returned for the inbox.
		assertSame(list, changed.get(inbox));
		assertTrue(unread.isSeen());
	}
}
