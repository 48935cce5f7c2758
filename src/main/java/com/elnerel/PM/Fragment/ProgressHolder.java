/*
 * Binds a progress row view to the current task of a TaskQueue. The constructor looks up the row's
 * views and calls refresh once. With no current task, refresh shows the stored status text and
 * hides the indicator. Otherwise it shows the task's title, and replaces the small spinner only
 * when the task's progress value changes. A horizontal indicator, on a fixed scale of 1000, is
 * filled from getMax and getFlags. setStatus stores text and refreshes.
 */
package com.elnerel.PM.Fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnerel.PM.R;
import com.elnerel.PM.CoreObjects.BackgroundTask;

class ProgressHolder {
	private final View view;
	private final TextView subtitleView;
	public final TextView titleView;
	private final ProgressBar progressIndicator;
	private final FrameLayout progressContainer;
	private CharSequence statusText;
	private ProgressBar progressBar;
	private int progressState;
	/**
	 * May be null; refresh then always takes the no-task branch.
	 */
	private final BackgroundTask.TaskQueue item;

	ProgressHolder(View view, BackgroundTask.TaskQueue item) {
		this.view = view;
		this.item = item;
		titleView = (TextView) view.findViewById(R.id.progress_title);
		titleView.setText(null);
		subtitleView = (TextView) view.findViewById(R.id.progress_subtitle);
		progressIndicator = (ProgressBar) view.findViewById(R.id.progress_progressBar);
		progressContainer = (FrameLayout) view.findViewById(R.id.progress_progressContainer);
		progressContainer.setVisibility(View.GONE);
		refresh();
	}

	/**
	 * Does nothing when no spinner exists. Resetting progressState to 0 makes the next nonzero
	 * state build a fresh spinner.
	 */
	private void clearProgress() {
		if (progressBar != null) {
			progressContainer.removeView(progressBar);
			progressContainer.setVisibility(View.GONE);
			progressBar = null;
			progressState = 0;

		}
	}

	void setStatus(CharSequence status) {
		statusText = status;
		refresh();
	}

	void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	void refresh() {
		final BackgroundTask task = (item == null) ? null : item.getCurrent();
		if (task == null) {
			subtitleView.setText(statusText);
			progressIndicator.setVisibility(View.GONE);
			clearProgress();
			return;
		}

		final CharSequence title = task.getTitle();
		// The text is set only when it differs from the shown text.
		if (!TextUtils.equals(subtitleView.getText(), title))
			subtitleView.setText(title);

		{
			// 0: no spinner, -1: default spinner, else a drawable resource for the spinner
			final int state = task.getProgress();
			// Example: -1 on two refreshes keeps the same spinner. A change to a drawable ID
			// replaces it with one using that drawable, and a change to 0 removes it.
			if (progressState != state) {
				clearProgress();

				if (state != 0) {
					final Context context = view.getContext();
					progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
					if (state != -1) {
						progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, state));

					}
					// -1 for width and height means MATCH_PARENT.
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
					lp.rightMargin = view.getResources().getDimensionPixelSize(2131099648);
					progressContainer.addView(progressBar, lp);
					progressContainer.setVisibility(View.VISIBLE);
				}
				progressState = state;
			}
		}

		{
			final int max = task.getMax();
			if (max == -1) {
				// INVISIBLE keeps the bar's space in the layout, unlike GONE in the no-task case.
				progressIndicator.setVisibility(View.INVISIBLE);
			} else {
				progressIndicator.setVisibility(View.VISIBLE);
				// The scale is fixed at 1000, so task values are read as parts of 1000; for
				// example, 250 fills a quarter of the bar.
				progressIndicator.setMax(1000);
				progressIndicator.setProgress(max);
				progressIndicator.setSecondaryProgress(task.getFlags());
			}
		}
	}
}
