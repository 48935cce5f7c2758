/*
 * Base for work that runs on its own named thread and is tracked in a TaskQueue the subclass
 * supplies through getQueue. Progress and completion are posted to the app as events carrying that
 * queue, but only while this task is the queue's current one. Cancelling interrupts the thread,
 * removes the task from its queue and sets a volatile flag that isCancelled reads from any thread.
 */
package com.elnerel.PM.CoreObjects;

import com.elnerel.PM.ProfiMailApp;

import app.util.AppUtils;

public abstract class BackgroundTask {
    protected final ProfiMailApp app;
	protected Thread thread;
	private volatile boolean cancelled;

	protected BackgroundTask(ProfiMailApp app) {
		this.app = app;
	}

	public abstract TaskQueue getQueue();

	public String getName() { return getClass().getSimpleName(); }
	public int getMax() { return -1; }
	public int getProgress() { return -1; }
	public int getFlags() { return 0; }
	public CharSequence getTitle() { return null; }
	public void cancel() {
        // Once cancelled is set, later calls do nothing.
        if (!cancelled) {
            stopAndUnregister();
        }
	}

	protected boolean isCancelled() { return cancelled; }

	protected synchronized void finishTask() {
        TaskQueue q = getQueue();
		if (q.getCurrent() == this)
			app.postEvent(17, q);
	}

	protected synchronized void setProgress(int currentPosition) {
        TaskQueue q = getQueue();
		if (q.getCurrent() == this)
			app.postEvent(16, q);
	}

	protected void unregister() { getQueue().remove(this); }
	
	protected void stopAndUnregister() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		getQueue().remove(this);
		cancelled = true;
	}

	/**
	 * Queue removal is posted to the main thread, so worker threads can call this.
	 */
	public final void unregisterOnUi() { AppUtils.runOnMainThread(this::unregister); }

	protected void notifyUser() {
		CharSequence title = getTitle();
		if (title != null)
			app.showToast(title.toString() + ' ' + app.getString(2131821185));
	}

	/**
	 * The thread is kept so that stopAndUnregister can interrupt it; a second call replaces the
	 * reference.
	 */
	public void start2(Runnable r) {
		thread = new Thread(r, getName());
		thread.start();
	}

	public interface TaskQueue {
		BackgroundTask getCurrent();
		void remove(BackgroundTask task);
		void add(BackgroundTask task);
	}
}
