/*
 * Drives the background mail paths against the GreenMail SMTP and IMAP server held by the
 * GreenMailAccount rule. It covers the unique WorkManager job named mailCheck that
 * scheduleMailCheck manages, the new-mail notification with its open and dismiss intents, the boot
 * receiver, the check service run on its own thread to keep IDLE going, and the badge broadcast.
 * validatedNetwork must run before any check is expected to execute, and waitFor polls each named
 * condition until it holds.
 */
package com.elnerel.PM;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.Fragment.MessageViewActivity;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

/**
 * Mail that comes while the app is in the background: the periodic check on WorkManager with its
 * notification, the IDLE connection the background service keeps, and the launcher badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
public class BackgroundCheckTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	/**
	 * Around each test the rule runs a GreenMail server with SMTP and IMAP on the test ports, and
	 * supplies accounts that point at it.
	 */
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_IMAP);

	private Account newAccount(boolean autoCheck) {
		Account a = mail.newAccount("imap");
		// autoCheck decides whether scheduleMailCheck has anything to schedule for this account.
		a.setAutoCheckEnabled(autoCheck);
		return mail.save(a);
	}

	/** WorkManager runs work that needs a network only on a validated one. */
	private void validatedNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Without internet and validated capabilities on the active network, the work's network
		// constraint keeps it from running.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	private WorkInfo.State mailCheckState() throws Exception {
		List<WorkInfo> l = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mailCheck").get();
		// Null means no mailCheck work was ever enqueued. Otherwise the first entry's state is
		// used, since the unique name holds one chain.
		return l.isEmpty() ? null : l.get(0).getState();
	}

	@Test
	public void dueCheckFetchesNewMailAndPostsItsNotification() throws Exception {
		// The message is on the server before the account exists, so the first check finds it as
		// new.
		GreenMailAccount.append(mail.inbox(), "Lunch?", false);
		Folder2 in = newAccount(true).findConnectedChild();
		validatedNetwork();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		app.scheduleMailCheck();
		// The worker posts the notification on its own time, so the test waits for it instead of
		// asserting at once.
		waitFor("notification", () -> shadowOf(nm).getNotification(StatusBarNotificator.NEW_MAIL) != null);
		Notification n = shadowOf(nm).getNotification(StatusBarNotificator.NEW_MAIL);
		// The title is trimmed before comparing, so space around the built title does not matter.
		assertEquals("Lunch?", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim());
		assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The one stored message's rowId is what the content intent must carry under messageId.
		MailMessage m = (MailMessage) in.loadMailMessages(false).iterator().next();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(m.rowId, open.getLongExtra("messageId", 0));
		waitFor("check finished", () -> {
			try {
				// Periodic work goes back to ENQUEUED after each run, so that state marks the end
				// of this run.
				return mailCheckState() == WorkInfo.State.ENQUEUED;
			} catch (Exception e) {
				// The future's checked exceptions cannot leave the lambda, so they are rethrown as
				// an AssertionError.
				throw new AssertionError(e);
			}
		});
		// the account list and the unified inbox count it, as after a manual check
		assertEquals(1, in.getStatsObject().unread);
		assertEquals(1, app.getUnifiedFolder().getStatsObject().unread);

		// With one message pending, the button dismisses it and the notification goes.
		Intent dismiss = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// The dismiss action's saved intent is delivered straight to NotifyService, whose start
		// command runs synchronously here.
		Robolectric.buildService(StatusBarNotificator.NotifyService.class, dismiss).create().startCommand(0, 1);
		assertNull(shadowOf(nm).getNotification(StatusBarNotificator.NEW_MAIL));
	}

	@Test
	public void bootSchedulesTheCheckOnlyForAutoCheckingAccountsWhileOnline() throws Exception {
		Account a = newAccount(false);
		app.scheduleMailCheck();
		// With no auto-checking account, scheduleMailCheck enqueues nothing at all.
		assertNull(mailCheckState());

		a.setAutoCheckEnabled(true);
		a.saveAccount(0);
		// Once an account checks automatically, the boot broadcast alone is enough to schedule the
		// check.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("scheduled", () -> {
			try {
				return mailCheckState() != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Going offline makes the same call cancel the work, so its state turns to CANCELLED
		// instead of the work vanishing.
		app.config.offline = true;
		app.scheduleMailCheck();
		waitFor("cancelled", () -> {
			try {
				return mailCheckState() == WorkInfo.State.CANCELLED;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Each tick of the background service keeps the inbox in IDLE, and mail then comes at once. */
	@Test
	public void backgroundServiceKeepsTheInboxIdling() throws Exception {
		Folder2 in = newAccount(true).findConnectedChild();
		tick();
		waitFor("idle", in::isIdling);

		GreenMailAccount.append(mail.inbox(), "Late", false);
		// No tick runs here: the message arrives through the open IDLE connection.
		waitFor("new mail", () -> in.getStatsObject().unread == 1);
		waitFor("idle again", in::isIdling);
		// a tick on an idling inbox pings the server; the IDLE goes on afterwards
		tick();
		waitFor("idle after ping", in::isIdling);
		assertEquals(1, in.getStatsObject().unread);
	}

	/** The timer runs the service on its own thread, which waits for the main thread. */
	private void tick() throws InterruptedException {
		// The runnable app.checkService runs on a fresh thread. waitFor returns only after that
		// thread has ended, so the tick's work is done before the caller goes on.
		Thread t = new Thread(app.checkService);
		t.start();
		waitFor("tick", () -> !t.isAlive());
	}

	@Test
	public void badgeCountsUnreadMail() throws Exception {
		Intent update = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "launcher";
		launcher.activityInfo.name = "Badges";
		// Robolectric's package manager is told that a launcher answers the badge intent, so
		// initBadgeUpdater finds a receiver.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(update, launcher);
		app.initBadgeUpdater();

		Folder2 in = newAccount(false).findConnectedChild();
		MailMessage m = new MailMessage(in);
		m.subject = "Unread";
		m.setFlags(0x400);
		m.saveToDatabase();
		ParentedList.Added added = new ParentedList.Added(in);
		added.add(m);
		// Event 101, carrying a ParentedList.Added of the saved message, is posted. Idling the
		// main looper delivers it.
		app.postEvent(101, added);
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, since others may come earlier. Its badge_count is
		// the one unread message.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(update.getAction(), last.getAction());
		assertEquals(1, last.getIntExtra("badge_count", 0));
	}
}
