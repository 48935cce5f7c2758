/*
 * Provides the shared frame for a settings transfer: a progress dialog that Back and outside
 * touches do not close, and one background task that runs the subclass's runTask. When the task
 * ends the dialog is dismissed, and a non-null errorMessage is shown as a toast; otherwise
 * onSuccess is called. Dismissing the dialog asks the task to cancel.
 */
package com.elnerel.PM.Fragment;

import app.util.BackgroundTask;
import app.util.BaseDialogFragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

abstract class SettingsTransferFragment extends BaseDialogFragment {

    protected BackgroundTask task;
    protected String errorMessage;
    protected ProfiMailApp app;

    protected SettingsTransferFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check starts the task once per instance, even if onStart runs again.
        if (task == null) {
            task = new TransferTask();
            task.execute2();
        }
    }


    private class TransferTask extends BackgroundTask {

        TransferTask() {
            super("Settings import/export");
        }

        @Override
        protected void doInBackground2() {
            runTask();
        }

        @Override
        protected void onPostExecute() {
            // Dismisses only while attached to an activity; the result is reported either way.
            if (getActivity() != null)
                dismissAllowingStateLoss();
            if (errorMessage != null)
                app.showToast(errorMessage);
            else onSuccess();
        }
    }

    protected abstract void onSuccess();
    protected abstract void runTask();
    protected abstract int getTitleResId();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed with an empty body keeps Back from closing the dialog.
        ProgressDialog d = new ProgressDialog(getActivity(), R.style.Theme) {
            @Override
            public void onBackPressed() {
                // nop
            }
        };
        d.setTitle(getTitleResId());
        d.setMessage(getString(R.string.please_wait_));
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (task != null)
            task.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is set here, so subclasses can use it after calling super.onCreate and from the
        // task.
        app = (ProfiMailApp)getActivity().getApplication();
    }
}
