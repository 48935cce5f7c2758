/*
 * Keeps a single new-mail status bar notification in step with an insertion-ordered set of pending
 * messages. Application events reach onEvent, which adds, removes or dismisses entries. After any
 * change in the set's size, updateNotification rebuilds the notification for the most recently
 * added message. busyMessages holds folders marked by events 42 and 45. While any remain, new
 * messages update the notification silently, and emptying it triggers an alerting update.
 * NotifyService handles the notification's delete intent and its action button, and dismissedIds
 * stops messages of chosen folders from being queued.
 */
package com.elnerel.PM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Listener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.Fragment.MessageViewActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import app.util.ContactViewHolder;
import app.util.EmailAddress;
import app.util.AppUtils;
import androidx.core.app.NotificationCompat;

public class StatusBarNotificator implements Listener {
	/** Notification ids. */
	static final int NEW_MAIL = 1, MAIL_CHECK = 2;
	public final ProfiMailApp app;
	/**
	 * Equality is by messageId only, so re-adding a queued message keeps its first position and
	 * the last element stays the newest new message.
	 */
	public Set<PendingNotification> notifications = new LinkedHashSet<>();
	public final NotificationManager notificationManager;
	/**
	 * Used as the notification's delete intent; NotifyService code 0 clears every pending entry.
	 */
	public final PendingIntent checkPendingIntent;
	/**
	 * Used by the Next/Dismiss button; NotifyService code 1 drops the newest entry so the previous
	 * one is shown.
	 */
	public final PendingIntent dismissPendingIntent;
	public final Set<Folder> busyMessages = new HashSet<>();
	/** Folders whose message notifications have been dismissed */
	public final Set<Folder> dismissedIds = new HashSet<>();

	/**
	 * Because equals and hashCode use only messageId, a probe built with a null folder finds and
	 * removes the stored entry.
	 */
	public static class PendingNotification {
		public final long messageId;
		public final Folder message;

		public PendingNotification(long messageId, Folder message) {
			this.messageId = messageId;
			this.message = message;
		}

		@Override public boolean equals(Object obj) {
			if (!(obj instanceof PendingNotification)) return false;
			PendingNotification o = (PendingNotification) obj;
			return messageId == o.messageId;
		}

		@Override public int hashCode() {
			return Long.hashCode(messageId);
		}
	}

	public StatusBarNotificator(ProfiMailApp app) {
		this.app = app;
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.addListener(this);

		// >>>>>>>>>>>>>>>>>>>>> Create PendingIntent's for Notification >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		Intent intent = new Intent(app, NotifyService.class);
		// Both intents differ only in the code extra, which PendingIntent matching ignores, so the
		// distinct request codes 1 and 2 keep them apart; FLAG_CANCEL_CURRENT replaces any earlier
		// intent with the same request code.
		intent.putExtra("code", 0);
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		flags |= ProfiMailApp.pendingIntentImmutableFlag();
		checkPendingIntent = PendingIntent.getService(app, 1, intent, flags);

		intent = new Intent(app, NotifyService.class);
		intent.putExtra("code", 1);
		dismissPendingIntent = PendingIntent.getService(app, 2, intent, flags);
		// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	}

	/**
	 * Keeps dismissedIds and busyMessages; only the shown notification and the pending set are
	 * dropped.
	 */
	public final void clear() {
		notificationManager.cancel(NEW_MAIL);
		notifications.clear();
	}

	public void reset() {
		clear();
		checkPendingIntent.cancel();
		dismissPendingIntent.cancel();
		busyMessages.clear();
	}

	/**
	 * Walks the whole set because LinkedHashSet gives no direct access to its tail; returns null
	 * when the set is empty.
	 */
	public final PendingNotification getLast() {
		PendingNotification last = null;
		for (PendingNotification n : notifications) last = n;
		return last;
	}

	static public class NotifyService extends android.app.Service {
		@Override public int onStartCommand(Intent intent, int flags, int startId) {
			StatusBarNotificator sbn = ((ProfiMailApp) getApplication()).getStatusBarNotificator();
			if (sbn != null) {
				// A missing or unknown code (default -1) does nothing; the service stops itself
				// either way and is not restarted.
				switch (intent.getIntExtra("code", -1)) {
					case 0: sbn.clear(); break;
					case 1: sbn.dismissLast(); break;
				}
			}
			stopSelf();
			return START_NOT_STICKY;
		}

		@Override public IBinder onBind(Intent intent) { return null; }
	}

	/**
	 * With entries [a, b, c], c is removed and the notification is redrawn for b; with one entry
	 * the set empties and updateNotification cancels it.
	 */
	public void dismissLast() {
		if (!notifications.isEmpty()) notifications.remove(getLast());
		updateNotification(false);
	}

	/** Dismiss notifications of messages in the given folders; later messages of these folders are not notified.
	 * @param folders folders whose message notifications are dismissed.
	 **/
	public final void dismissMessages(Collection<Folder> folders) {
		// Recorded even when nothing is pending, so addNotifications ignores later messages of
		// these folders until event 11 removes them.
		dismissedIds.addAll(folders);
		if (notifications.isEmpty()) return;
		int orgCount = notifications.size();
		// Iterates a copy because removing from the set during direct iteration would throw
		// ConcurrentModificationException.
		for (PendingNotification pn : new ArrayList<>(notifications)) {
			if (dismissedIds.contains(pn.message))
				notifications.remove(pn);
		}
		if (notifications.size() != orgCount) updateNotification(false);
	}

	public final void removeDeletedMessages(ParentedList.Changed evt) {
		// Dismissed folders are skipped since none of their messages can still be pending.
		if (notifications.isEmpty() || dismissedIds.contains(evt.folder)) return;
		int orgCount = notifications.size();
		for (Message2 act : evt) {
			// Messages that became seen, deleted or hidden leave the set; the probe matches by
			// rowId alone.
			if (act.isSeen() || act.isDeleted() || act.isHidden())
				notifications.remove(new PendingNotification(act.rowId, null));
		}

		if (notifications.size() != orgCount) updateNotification(false);
	}

	public final void removeIds(Collection<Long> ids) {
		if (notifications.isEmpty()) return;
		int orgCount = notifications.size();
		for (long id : ids) notifications.remove(new PendingNotification(id, null));
		if (notifications.size() != orgCount) updateNotification(false);
	}
	public static NotificationCompat.Builder buildNotification(ProfiMailApp app, MailMessage ci, int pendingCount) {
		EmailAddress fromAddr = ci.fromAddress;
		ContactViewHolder.ContactMatch avatar = fromAddr == null ? null : ContactViewHolder.queryContactByEmail(app, fromAddr.address);

		CharSequence ts = ci.subject;
		Folder f = ci.getFolder();
		if (f != null) {
			Account acc = (Account) ci.getAccount();
			if (acc.color != 0) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// The first of the two spaces carries the account color as its background, giving
				// a colored block before the subject.
				ssb.append("  ");
				ssb.setSpan(new BackgroundColorSpan(acc.color), 0, 1, 0);
				if (ts != null) ssb.append(ts);
				ts = ssb;
			}
		}

		NotificationCompat.Builder ntb = new NotificationCompat.Builder(app, "new_mail");
		ntb.setSmallIcon(R.drawable.new_mail_icon);
		ntb.setContentTitle(ts);
		ntb.setCategory(NotificationCompat.CATEGORY_EMAIL);
		ntb.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		ntb.setLargeIcon(ci.drawIcon(app, avatar == null ? null : avatar.photo));
		if (fromAddr != null) ntb.setContentText(fromAddr.getDisplayName());
		ntb.setWhen(ci.getSentMillis());
		int ledColor = app.config.notificationsLedColor;
		// A transparent color turns the light off with 0 ms on and 0 ms off; any other color
		// blinks 100 ms on, 2000 ms off.
		ntb.setLights(ledColor, ledColor == Color.TRANSPARENT ? 0 : 100, ledColor == Color.TRANSPARENT ? 0 : 2000);
		return ntb;
	}

	/** Show a sample new-mail notification. */
	public final void showTestNotification() {
		// The sample message has no folder, so buildNotification leaves the subject without the
		// account color block.
		MailMessage ci = new MailMessage(null);
		ci.setFlagBits(256, true);
		ci.setFlagBits(1024, true);
		ci.setFlagBits(Integer.MIN_VALUE, true);
		ci.subject = app.getString(R.string.testSubject);
		ci.fromAddress = new EmailAddress("John Doe", "john@doe.com");
		ci.sentSeconds = (int) (System.currentTimeMillis() / 1000L);

		NotificationCompat.Builder nt = buildNotification(app, ci, 3);
		nt.addAction(R.drawable.next_icon, app.getString(R.string.next), null);
		String s = app.getString(R.string.testText);
		nt.setOnlyAlertOnce(true);
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
		nt.setSubText(ssb);
		Notification n = nt.build();
		// Shares the NEW_MAIL id, so the sample replaces any real new-mail notification until
		// updateNotification runs again.
		notificationManager.notify(NEW_MAIL, n);
	}

	/**
	 * alertUser false sets only-alert-once, so redrawing a notification already shown makes no
	 * sound or vibration.
	 */
	public final void updateNotification(boolean alertUser) {
		if (notifications.isEmpty()) {
			clear();
			return;
		}

		long mid = getLast().messageId;
		// On a load failure the notification is cancelled but the entries stay pending.
		MailMessage ci = app.loadMessage(mid);
		if (ci == null) {
			AppUtils.logError("Status bar notify - failed to load message " + mid);
			notificationManager.cancel(NEW_MAIL);
			return;
		}

		Intent intent = new Intent(app, MessageViewActivity.class);
		intent.putExtras(MessageViewActivity.createArgs(mid, null));

		// Request code 4 with FLAG_CANCEL_CURRENT replaces the previous tap intent, so tapping
		// always opens the message currently shown.
		int f = PendingIntent.FLAG_CANCEL_CURRENT;
		f |= ProfiMailApp.pendingIntentImmutableFlag();
		PendingIntent pendingIntent = PendingIntent.getActivity(app, 4, intent, f);

		NotificationCompat.Builder ntb = buildNotification(app, ci, notifications.size() - 1);
		ntb.setDeleteIntent(checkPendingIntent);

		// Both buttons use dismissPendingIntent: with several pending it reads Next and reveals
		// the previous message; with one it reads Dismiss, and removal empties the set and cancels
		// the notification.
		if (notifications.size() > 1)
			ntb.addAction(R.drawable.next_icon, app.getString(R.string.next), dismissPendingIntent);
		else
			ntb.addAction(0, app.getString(R.string.dismiss), dismissPendingIntent);

		// For example, 4 pending gives moreMessages with 3; a single pending message clears the
		// subtext.
		ntb.setSubText(notifications.size() == 1 ? null : app.getString(R.string.moreMessages, notifications.size() - 1));
		ntb.setContentIntent(pendingIntent);
		ntb.setOnlyAlertOnce(!alertUser);

		Notification notification = ntb.build();
		notificationManager.notify(NEW_MAIL, notification);
	}

	private void addNotifications(ParentedList.Added evt) {
		// Only message additions outside dismissed folders are considered; a message is queued
		// when unseen, not deleted, not hidden and flagged for sync.
		if (evt.type != ParentedList.Added.TYPE_MESSAGES || dismissedIds.contains(evt.folder)) return;
		int orgCount = notifications.size();
		for (Message2 act : evt) {
			if (!act.isSeen() && !act.isDeleted() && !act.isHidden() && act.isFlaggedForSync()) {
				PendingNotification pn = new PendingNotification(act.rowId, act.getFolder());
				notifications.add(pn);
			}
		}
		// Alerts only when no folder is busy; otherwise this update is silent and the alert comes
		// when events 43 or 44 empty busyMessages.
		if (notifications.size() != orgCount) updateNotification(busyMessages.isEmpty());
	}

	/** Called by Application to inform the listeners about mail events */
	@Override
	public void onEvent(int event, Object arg) {
		switch (event) {
			case 42:
				busyMessages.add((Folder) arg);
				break;

			case 45:
				// The folder is marked busy only if isExpandable() is true when the event arrives.
				if (!((Folder) arg).isExpandable()) break;
				busyMessages.add((Folder) arg);
				break;

			case 43:
			case 44:
				busyMessages.remove(arg);
				// Removing the last busy folder triggers an alerting update, which merely clears
				// when nothing is pending.
				if (busyMessages.isEmpty()) updateNotification(true);
				break;

			case 30:
				Boolean show = (Boolean) arg;
				// false redraws the real notification from the pending set, replacing the sample.
				if (show) showTestNotification();
				else updateNotification(false);
				break;

			case 101:
				addNotifications((ParentedList.Added) arg);
				break;

			case 100:
				removeDeletedMessages((ParentedList.Changed) arg);
				break;

			case 102:
				removeIds((Collection<Long>) arg);
				break;

			case 10:
				// Dismiss notifications of the given folders.
				dismissMessages((Collection<Folder>) arg);
				break;

			case 11:
				// Undo dismissal of notifications for the given folders
				dismissedIds.removeAll((Collection<Folder>) arg);
				break;
		}
	}
}
