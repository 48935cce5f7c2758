/*
 * Shows a dialog the user cannot cancel that runs the database checks on a background task,
 * displaying each status message and the running error count as they arrive. The checker's
 * callbacks come from the background thread and are posted to the text views; errorCount is
 * written there and read on the main thread. When the checks end, a toast reports either the error
 * count or completion and the dialog closes. A dialog restored from saved state dismisses itself.
 */
package com.elnerel.PM.Fragment;

import app.util.BaseDialogFragment;
import app.util.BackgroundTask;
import app.util.DbChecker;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public final class SelfCheckFragment extends BaseDialogFragment {

	private TextView statusView;
	private TextView errorsView;
	/**
	 * Last count reported by the checker; 0 at the end means the toast reports completion.
	 */
	private int errorCount;
	private View dialogView;

	@Override
	public void onStart() {
		super.onStart();
		// checkTask is created in onCreate, so onCreate must have run before this point or the call fails on
		// null.
		if (checkStarted)
			return;
		checkStarted = true;
		checkTask.execute2();
	}

	private SelfCheckTask checkTask;
	/**
	 * Guards against onStart running more than once per instance, so the checks run once.
	 */
	private boolean checkStarted;

	private class SelfCheckTask extends BackgroundTask
	{
		private SelfCheckTask(ProfiMailApp app)
		{
			super("Self-Check");
			this.app = app;
		}

		private final ProfiMailApp app;
		private DbChecker checker;

		@Override
		protected void doInBackground2() {
			checker = new DbChecker(app, new DbChecker.CheckListener() {
				@Override
				public void onProgress(String text) {
					// Views must be changed on the main thread, so each update is posted rather
					// than applied here.
					statusView.post(() -> updateStatus(text));
				}

                @Override
				public void onErrorCount(int count) {
					errorCount = count;
					errorsView.post(SelfCheckTask.this::updateErrorCount);
				}

				@Override
				public void onFinished(boolean success) {

				}
			});
			checker.runChecks();
		}

		private void updateStatus(String text) {
			statusView.setText(text);
		}

		private void updateErrorCount() {
			errorsView.setText("Errors: " + errorCount);
		}

		@Override
		protected void onPostExecute() {
			if (errorCount != 0)
				app.showToast("Self-check errors: " + errorCount);
			else
				app.showToast("Self-check completed");
			dismissAllowingStateLoss();
		}
	}

	@Override
	protected void initDialog(AlertDialog dlg) {
		setIconAndTitle(dlg, 2131165707, "Self-check");
		dialogView = dlg.getLayoutInflater().inflate(R.layout.self_check, null);
		dlg.setView(dialogView);
		statusView = dialogView.findViewById(R.id.status);
		// Both texts start empty until the first callback fills them.
		statusView.setText(null);
		errorsView = dialogView.findViewById(R.id.errors);
		errorsView.setText(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			dismissAllowingStateLoss();
		checkTask = new SelfCheckTask(app);
	}

	@Override
	protected boolean isCancelableByUser() {
		return false;
	}

}
