package com.elnerel.PM;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.util.AppUtils;
import androidx.work.NetworkType;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkManager;

/**
 * Executes when it is time to check (download) new E-Mail from the remote servers.
 */
public class MailCheckWorker extends Worker {
	/** Maximum number of milliseconds to wait for the started folder checks to finish. */
	private static final long MAX_CHECK_DURATION_MS = 9 * 60 * 1000L;

	/** Poll interval when waiting for mail check to complete. */
	private static final long POLL_INTERVAL_MS = 1000L;

	public MailCheckWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/** Run a Callable on the main thread and wait for its result. */
	public static <T> T runOnMainThread(Callable<T> callable) {
		// The caller blocks in get() until the main looper runs the task. Calling this from the
		// main thread would never return.
		FutureTask<T> task = new FutureTask<>(callable);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			return task.get();
		} catch (Exception e) {
			AppUtils.logDebug("Mail check failed: " + e);
			return null;
		}
	}

	/** Schedule (or reschedule) the periodic mail check task. */
	public static void scheduleCheck(ProfiMailApp app) {
		// If accounts fail to load, return before the notification or the "mailCheck" work is
		// touched.
		if (!app.loadAccounts()) return;

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) nm.cancel(StatusBarNotificator.MAIL_CHECK);

		WorkManager wm = WorkManager.getInstance(app);
		CheckSchedule schedule = app.config.offline
				? null
				: new CheckSchedule(app);
		// Disabled checking and a schedule with no eligible folder take the same path, with no
		// request built.
		if (schedule == null || schedule.isEmpty()) {
			wm.cancelUniqueWork("mailCheck");
			return;
		}

		// The period is the shortest folder interval, never under 15 minutes (see
		// minIntervalMinutes).
		PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
				MailCheckWorker.class, schedule.minIntervalMinutes(), TimeUnit.MINUTES)
				.setConstraints(new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build())
				.build();
		wm.enqueueUniquePeriodicWork("mailCheck", ExistingPeriodicWorkPolicy.UPDATE, req);
	}

	/** Mappings of folders to their check intervals. */
	public static class CheckSchedule {
		/**
		 * Insertion order follows accounts, then folders. The first put for a folder wins because
		 * later puts check containsKey, so an inbox keeps the account's pollFrequency.
		 */
		public final Map<Folder, Integer> intervals = new LinkedHashMap<>();

		public CheckSchedule(ProfiMailApp app) {
			for (Account acc : app.accounts) {
				if (!acc.isAutoCheckEnabled() || !acc.isEnabled()) continue;
				Folder2 inbox = acc.findConnectedChild();
				if (inbox.isSynced() && inbox.isEnabled())
					intervals.put(inbox, acc.pollFrequency);
				if (acc.isAutoCheckOnIdle()) {
					final int skip = acc.getAutoCheckMask();
					Collection<Folder2> folders = acc.collectFolders(i ->
							(i.isEnabled() && i.isSynced() && (skip & (1 << i.specialType)) != 0) ? 0 : 1);
					int defInt = acc.getAutoCheckLimit();
					for (Folder fl : folders) {
						if (!intervals.containsKey(fl)) intervals.put(fl, defInt);
					}
				}
			}
		}

		public int minIntervalMinutes() {
			int min = Integer.MAX_VALUE;
			for (int i : intervals.values()) min = Math.min(min, i);
			// Example: intervals {5, 30} give 15, and {20, 60} give 20. An empty map would give
			// Integer.MAX_VALUE, so callers test isEmpty first.
			return Math.max(min, 15);
		}

		public boolean isEmpty() {
			return intervals.isEmpty();
		}
	}

	/** Start checking all folders whose check falls due closer to now than to the next run of this worker.
	 * Called on the main thread.
	 * @return a collection of all folders that have been started to be checked, or null if mail checking is disabled or nothing is scheduled
	 */
	public static Collection<Folder> collectDueMessages(ProfiMailApp app) {
		if (!app.loadAccounts() || app.config.offline) return null;

		CheckSchedule schedule = new CheckSchedule(app);
		if (schedule.isEmpty()) return null;

		AppUtils.logDebug("Mail check");

		// maxInt is the worker period in seconds, and nt is the expected time of the next run.
		final int maxInt = schedule.minIntervalMinutes() * 60;
		final int CT = AppUtils.currentTimeSeconds();
		final int nt = CT + maxInt;

		Map<Account, Collection<Folder>> accMap = new HashMap<>();
		Collection<Folder> foldersToCheck = new ArrayList<>();
		for (Map.Entry<Folder, Integer> e : schedule.intervals.entrySet()) {
			Folder fl = e.getKey();
			// A folder that is still checking is never started twice.
			if (fl.isExpandable()) continue; // Skip this folder, already checking

			int checkTime = ((Folder2) fl).getLastSyncTime() + e.getValue() * 60;
			// A folder is due when its due time is nearer to now than to the next run. Example:
			// with a 15-minute period, nt = CT+900. A folder due at CT+300 gives 300 < 600, so it
			// is checked now. Overdue folders always qualify.
			if (Math.abs(CT - checkTime) < Math.abs(nt - checkTime)) {
				Account acc = (Account) fl.getAccount();
				Collection<Folder> flList = accMap.get(acc);
				if (flList == null) accMap.put(acc, flList = new ArrayList<>());
				flList.add(fl);
				foldersToCheck.add(fl);
			}
		}

		// Each account's due folders are started in a single call.
		for (Collection<Folder> flList : accMap.values()) {
			Account.startChain(flList);
		}
		return foldersToCheck;
	}

	@Override
	public Result doWork() {
		ProfiMailApp app = (ProfiMailApp) getApplicationContext();

		// collectDueMessages must run on the main thread.
		Collection<Folder> due = runOnMainThread(() -> collectDueMessages(app));
		if (due == null || due.isEmpty()) return Result.success();

		long deadline = SystemClock.elapsedRealtime() + MAX_CHECK_DURATION_MS;
		// Polls once per second for at most 9 minutes. It stops early when isStopped() is true, on
		// interrupt, or once no due folder is still checking.
		while (!isStopped() && SystemClock.elapsedRealtime() < deadline) {
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				break;
			}

			Boolean anyChecking = runOnMainThread(() -> {
				for (Folder f : due) {
					if (f.isExpandable()) return true;
				}
				return false;
			});

			// A failed main-thread poll (null) also ends the wait.
			if (anyChecking == null || !anyChecking) break;
		}

		// The result is the same whether the checks finished or the wait ran out.
		return Result.success();
	}
}
