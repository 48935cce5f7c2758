/*
 * Keeps one mail connection per account on its own thread and runs queued MailTasks against it one
 * at a time. enqueue adds a task and wakes the loop. execute opens the store, drains the queue,
 * and routes each result to unregisterOnUi, detachAsync or openAsync. When idle it waits on the
 * worker's monitor with the wake lock released. stop empties the queue, cancels running tasks and
 * wakes the loop so it exits, and the finally block closes the store. The queue object guards
 * queue, activeTasks and pendingDisconnect; the worker's own monitor guards waiting and status.
 */
package app.task;

import mail.MailException;
import mail.MailStore;

import app.base.BaseApplication;
import app.util.AppUtils;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.BackgroundTask;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

public class ConnectionWorker extends BackgroundTask {
	/**
	 * Milliseconds the connection stays idle after its last task before disconnectIdle runs.
	 */
	private static final int DISCONNECT_DELAY = 15000;
	private static final class PendingQueue extends LinkedList<MailTask> {}
	private static final class ActiveTaskSet extends HashSet<MailTask> {}
	private final PendingQueue queue = new PendingQueue();
	private final ActiveTaskSet activeTasks = new ActiveTaskSet();
	protected final AbstractFolder account;
	/**
	 * Not reference counted, so repeated acquire calls from enqueue do not stack and one release
	 * frees it.
	 */
	private final PowerManager.WakeLock wakeLock;
	private boolean finished;
	private boolean finishing;
	private boolean closing;
	private Runnable pendingDisconnect;

	/**
	 * Starts at STATUS_STARTING.
	 */
	private int statusCode = 1;
	private CharSequence statusText;

	private static final int STATUS_NOTCONNECTED = 0;
	private static final int STATUS_STARTING = 1;
	private static final int STATUS_ACTIVE = 2;
	private static final int STATUS_IDLE = 3;

	public ConnectionWorker(AbstractFolder folder) {
		super(folder.app);
		account = folder;
		wakeLock = ((PowerManager) folder.app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Connection - " + folder.getName());
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		start2(() -> ConnectionWorker.this.execute());
	}

	private void releaseActive() {
		synchronized (queue) {
			// Works on a copy, so the loop is not disturbed if the set changes while tasks cancel;
			// parent is cleared first so the task drops its link to this worker.
			for (MailTask task : (ActiveTaskSet) activeTasks.clone()) {
				task.parent = null;
				task.cancel();
			}
		}
	}

	private void execute() {
		MailStore connected = null;
		try {
			try {
				setStatusRes(STATUS_ACTIVE, R.string.connecting);
				connected = account.getFolder();
				// folders of an earlier connection, whose worker may still be closing it, are not reused
				account.invalidate();
				setStatus(STATUS_ACTIVE, null);
				while (true) {
					if (finished) {
						break;
					}
					MailTask task;
					synchronized (queue) {
						// Poll and registration happen under one lock, so releaseActive and
						// onTaskDone always see a running task in activeTasks.
						task = queue.poll();
						if (task != null)
							activeTasks.add(task);
					}
					if (task != null) {
						setStatus(STATUS_ACTIVE, task.getTitle());
						try {
							// A false result leaves the task alone here; a true result unregisters
							// it, or detaches it if it was cancelled meanwhile.
							if (task.runWork(connected)) {
								if (!task.cancelled2)
									task.unregisterOnUi();
								else
									task.detachAsync();
							}
						} catch (MailException e) {
							final String err = e.getMessage();
							if (err != null)
								AppUtils.logError(err);
							task.openAsync(err);
						} catch (IOException e) {
							task.openAsync(e.getMessage());
						}
						// Keeps draining the queue before the loop may go idle.
						continue;
					}
					if (finished || closing)
						break;
					setStatus(STATUS_IDLE, null);
					synchronized (this) {
						// Rechecked under the monitor that enqueue needs for notify, so a task
						// added after the poll cannot be missed before wait.
						if (finished || closing || !queue.isEmpty())
							continue;
						// Lets the device sleep while idle; enqueue takes the lock again before
						// notify.
						wakeLock.release();
						wait();
						wakeLock.acquire();
					}
				}
			} catch (InterruptedException e) {
				// An interrupt is reported to the account unless the worker has already reached
				// the not-connected state.
				if (statusCode != STATUS_NOTCONNECTED)
					account.connectAsync(this, e.getMessage());
			} catch (MailException e) {
				// A connection error fails every queued task, cancels the running ones and reports
				// to the account.
				failAll(e);
				releaseActive();
				account.connectAsync(this, e.getMessage());
			}
		} finally {
			// This cleanup runs on every exit: the store is closed, folder saves are scheduled,
			// and the account drops the server folders of the closed store.
			if (connected != null) {
				try {
					connected.close();
				} catch (MailException e) {
					e.printStackTrace();
				}
			}
			for (Folder2 folder : account.collectFolders(null)) {
				folder.scheduleSave();
			}
			account.invalidate();
			// Also reached when an unexpected error escapes the loop
			stopAndUnregister();
		}
	}

	private void disconnectIdle() {
		account.refresh();
	}

	/**
	 * Copies and clears the queue under its lock, then runs the callbacks on the main thread. A
	 * null error detaches each task; otherwise each gets onFailed.
	 */
	private void failAll(final MailException error) {
		final PendingQueue q;
		synchronized (queue) {
			q = (PendingQueue) queue.clone();
			queue.clear();
		}
		if (!q.isEmpty()) {
			AppUtils.runOnMainThread(() -> {
				for (MailTask task : q) {
					if (error == null) {
						task.detach();
						continue;
					}
					task.onFailed(error);
				}
			});
		}
	}

	private void setStatusRes(int str, int resId) {
		setStatus(str, app.getString(resId));
	}

	/**
	 * Notifies only on a real change in code or text, and never after finished.
	 */
	private synchronized void setStatus(int status, CharSequence txt) {
		if (!finished && (statusCode != status || !TextUtils.equals(statusText, txt))) {
			statusText = txt;
			statusCode = status;
			notifyUser();
		}
	}

	/**
	 * A new task cancels any scheduled idle disconnect.
	 */
	public void enqueue(MailTask task) {
		synchronized (queue) {
			if (pendingDisconnect != null) {
				BaseApplication.mainHandler.removeCallbacks(pendingDisconnect);
				pendingDisconnect = null;
			}
			task.parent = this;
			queue.add(task);
			// under the monitor the worker's loop releases and takes the lock on
			synchronized (this) {
				wakeLock.acquire();
				notify();
			}
		}
	}

	/**
	 * finished is set only if the queue is still empty after failAll; closing is always set, so
	 * the loop leaves once the queue is drained.
	 */
	public void stop() {
		failAll(null);
		releaseActive();
		synchronized (queue) {
			if (pendingDisconnect != null) {
				BaseApplication.mainHandler.removeCallbacks(pendingDisconnect);
				pendingDisconnect = null;
			}
			if (!finishing)
				finishing = true;
			if (queue.isEmpty()) {
				setStatus(STATUS_NOTCONNECTED, null);
				finished = true;
			}
		}
		closing = true;
		synchronized (this) {
			notify();
		}
	}

	public boolean hasPendingDisconnect() {
		return pendingDisconnect != null;
	}

	/**
	 * When the last running task ends and nothing is queued, disconnectIdle is posted to run 15 s
	 * later; enqueue and stop cancel it.
	 */
	void onTaskDone(MailTask task) {
		synchronized (queue) {
			if (activeTasks.remove(task) && activeTasks.isEmpty() && queue.isEmpty()) {
				pendingDisconnect = () -> ConnectionWorker.this.disconnectIdle();
				BaseApplication.mainHandler.postDelayed(pendingDisconnect, DISCONNECT_DELAY);
				notifyUser();
			}
		}
	}

	void removeTask(MailTask task) {
		synchronized (queue) {
			queue.remove(task);
		}
	}

	@Override
	protected void stopAndUnregister() {
		super.stopAndUnregister();
		wakeLock.release();
	}

	@Override
	public String getName() {
		return "Connection processor on " + account.getName();
	}

	@Override
	public TaskQueue getQueue() {
		return account;
	}

	/**
	 * Returns an icon resource per status; idle with a disconnect pending returns 0.
	 */
	@Override
	public int getProgress() {
		switch (statusCode) {
			case STATUS_STARTING:
				return R.drawable.ic_done_24dp;
			case STATUS_IDLE:
				if (pendingDisconnect != null)
					return 0;
				return R.drawable.ic_connection_e_24dp;
			default:
				return super.getProgress();
		}
	}

	@Override
	public CharSequence getTitle() {
		return statusText;
	}
}
