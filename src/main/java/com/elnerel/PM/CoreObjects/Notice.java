package com.elnerel.PM.CoreObjects;

import android.content.Context;

import com.elnerel.PM.ProfiMailApp;

import app.util.AppUtils;

/**
 * A task that works on one message (delete, body load, .eml load) and shows in the viewer's title
 * bar. Its queue is the message it belongs to, which holds at most one Notice. Progress is posted
 * as event 16, the end as event 18; onFinished then runs on the main thread.
 */
public abstract class Notice extends BackgroundTask {
	public final Context context;

	protected Notice(ProfiMailApp app) {
		super(app);
		context = app;
	}

	/** Something that shows notices: a message, or the viewer's title bar. */
	public interface NoticeKind {
		default Notice currentNotice() {
			return null;
		}

		default void onNoticeShown(Notice notice) {}

		default void onNoticeClosed(Notice notice) {}
	}

	/** Holder of a current Notice. */
	public interface Owner {
		Notice getTask();
	}

	/** The message this notice works on. */
	public NoticeKind getOwner() {
		return null;
	}

	public NoticeKind getKind() {
		return getOwner();
	}

	public CharSequence getDescription() {
		return getTitle();
	}

	@Override
	public TaskQueue getQueue() {
		NoticeKind k = getKind();
		return k instanceof TaskQueue ? (TaskQueue) k : null;
	}

	/** Runs work on a thread of its own, named after this notice. */
	public void register(Runnable work) {
		start2(work);
	}

	/** Reports progress to the listeners. */
	public void onProgress() {
		app.postEvent(16, getKind());
	}

	public void publishProgress() {
		onProgress();
	}

	/**
	 * Called when the work is done, from any thread. On the main thread the notice leaves its
	 * message and onFinished runs, unless it was cancelled.
	 */
	public void finish() {
		AppUtils.runOnMainThread(this::finishNow);
	}

	private void finishNow() {
		TaskQueue q = getQueue();
		if (q != null)
			q.remove(this);
		if (!isCancelled())
			onFinished();
		app.postEvent(18, getKind());
	}

	protected void onFinished() {}

	/** Called by cancel, before the notice leaves its message. */
	protected void onCancel() {}

	@Override
	public void cancel() {
		if (!isCancelled())
			onCancel();
		super.cancel();
	}
}
