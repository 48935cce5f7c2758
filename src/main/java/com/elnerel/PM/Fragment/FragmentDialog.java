/*
 * Shows an owner fragment's view inside an AlertDialog, optionally with a toolbar-style custom
 * title, and reports accept, cancel and dismiss to a listener. Callers create the dialog, may call
 * setupActionBar on it, then call showFragment once the fragment's view exists. Cancelling calls
 * the listener's onCancel and then dismisses. Every dismissal then calls the listener's onDismiss
 * and removes the owner fragment from its fragment manager, so the fragment's lifetime ends with
 * the dialog's.
 */
package com.elnerel.PM.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actionbar.ActionItemBar;
import app.actionbar.ToolbarPopup;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public class FragmentDialog extends android.app.AlertDialog implements DialogInterface.OnDismissListener {
	private final ProfiMailApp app;
	private final Fragment owner;
	protected ToolbarPopup actionBar;
	private final DialogActionListener listener;
	
	
	/**
	 * Callbacks the dialog raises: onAccept from the title's up navigation, onCancel before a
	 * cancel-driven dismiss, and onDismiss on every dismissal.
	 */
	public interface DialogActionListener {
		void onAccept();
		void onCancel();
		void onDismiss();
	}

	public FragmentDialog(ProfiMailApp app, Fragment owner, DialogActionListener listener) {
		super(owner.getActivity(), R.style.Dialog_App);
		this.app = app;
		this.owner = owner;
		this.listener = listener;
		// Touching outside the dialog does not cancel it, so cancellation comes only from back or
		// an explicit cancel.
		setCanceledOnTouchOutside(false);
		setOnDismissListener(this);
	}
	
	/**
	 * Calls onCancel first and then dismisses; the dismiss reaches onDismiss, so a cancel yields
	 * onCancel followed by onDismiss.
	 */
	private void onCancelled(DialogInterface dlg) {
		if (listener != null)
			listener.onCancel();
		dismiss();	
	}
	
	public ToolbarPopup getItemBar() {
		return actionBar;
	}
	
	public void setupActionBar(AlertDialog parent, String title, int icon, boolean homeAsUp) {
		FrameLayout customTitle = new FrameLayout(parent.getContext());
		parent.setCustomTitle(customTitle);
		// Up navigation only calls onAccept when a listener exists, so closing is then left to the
		// listener; without one the dialog just dismisses.
		actionBar = new ToolbarPopup(owner.getActivity(), customTitle, new ActionItemBar.ItemListenerAdapter() {
			@Override
			public void onItemSelected(ActionItemBar.BarItem item) {
			}
			
			@Override
			public void onNavigateUp() {
				if (listener != null)
					listener.onAccept();
				else
					dismiss();
			}
		});
		actionBar.setHeight(owner.getResources().getDimensionPixelSize(R.dimen.popup_title_height));
		actionBar.setTitle(title);
		TextView titleView = actionBar.getTitleView();
		// Lets a long title wrap onto a second line instead of being cut to one.
		titleView.setSingleLine(false);
		titleView.setMaxLines(2);
		actionBar.setIcon(icon);
		if (homeAsUp)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Needs the fragment's view to be created already; it also installs the cancel listener that
	 * routes through onCancelled.
	 */
	public void showFragment(Fragment fragment) {
		setView(fragment.getView());
		setOwnerActivity(fragment.getActivity());
		setOnCancelListener(dlg -> onCancelled(dlg));
	}


	/**
	 * Runs for every dismissal, whether cancelled, accepted or closed directly.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null)
			listener.onDismiss();
		FragmentManager fm = owner.getFragmentManager();
		// Removal is skipped when the owner no longer has a fragment manager.
		if (fm != null) {
			FragmentTransaction trans = fm.beginTransaction();
			// The state-loss commit lets removal go ahead even when dismissal happens after the
			// activity's state has been saved.
			trans.remove(owner).commitAllowingStateLoss();
		}
	}
}
