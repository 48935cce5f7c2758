package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import app.actionbar.ActionItemBar;
import app.actionbar.ToolbarPopup;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

/**
 * Base of the app's dialog fragments. onCreateDialog makes a Builder (the AlertDialog of this
 * fragment) and lets initDialog fill it; buttons added with setButtons report to onPositive,
 * onNegative and onNeutral. A subclass keeps its state in the arguments or the target fragment,
 * so the fragment manager can recreate it through the public no-argument constructor.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	protected ProfiMailApp app;

	/**
	 * Title bar of the dialog, made by setIconAndTitle. Items set on it show beside the title.
	 */
	protected ToolbarPopup itemBar;

	/**
	 * AlertDialog owned by a BaseDialogFragment, in the fragment's theme.
	 */
	public static class Builder extends AlertDialog {
		public Builder(BaseDialogFragment fragment) {
			super(fragment.requireActivity(), fragment.getTheme());
		}
	}

	@Override
	public void onAttach(Context context) {
		app = (ProfiMailApp) context.getApplicationContext();
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(isCancelableByUser());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Builder dlg = new Builder(this);
		initDialog(dlg);
		return dlg;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bar belongs to the dialog that is gone now; a recreated dialog makes a new one.
		itemBar = null;
	}

	/**
	 * Fills the dialog before it is shown: title, content view and buttons.
	 */
	protected void initDialog(AlertDialog dlg) {
	}

	/**
	 * False keeps back and outside touches from closing the dialog.
	 */
	protected boolean isCancelableByUser() {
		return true;
	}

	protected void onPositive(AlertDialog dlg) {
	}

	protected void onNegative(AlertDialog dlg) {
	}

	protected void onNeutral(AlertDialog dlg) {
	}

	/**
	 * Adds the buttons whose string id is not 0. Any of them closes the dialog after its hook ran,
	 * unless the dialog overrides dismiss().
	 */
	protected void setButtons(AlertDialog dlg, int positive, int negative, int neutral) {
		DialogInterface.OnClickListener l = (d, which) -> onButtonClick((AlertDialog) d, which);
		Context ctx = dlg.getContext();
		if (positive != 0)
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(positive), l);
		if (negative != 0)
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getText(negative), l);
		if (neutral != 0)
			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getText(neutral), l);
	}

	private void onButtonClick(AlertDialog dlg, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			onPositive(dlg);
		else if (which == DialogInterface.BUTTON_NEGATIVE)
			onNegative(dlg);
		else
			onNeutral(dlg);
	}

	/**
	 * OK and Cancel buttons.
	 */
	protected void setupDialogButtons(AlertDialog dlg) {
		setButtons(dlg, R.string.ok, R.string.cancel, 0);
	}

	protected void setIconAndTitle(AlertDialog dlg, int icon, int title) {
		setIconAndTitle(dlg, icon, title == 0 ? null : dlg.getContext().getText(title));
	}

	/**
	 * Puts a ToolbarPopup in place of the dialog's title, made once per dialog. Its up button,
	 * when enabled, cancels the dialog.
	 */
	protected void setIconAndTitle(AlertDialog dlg, int icon, CharSequence title) {
		if (itemBar == null) {
			FrameLayout customTitle = new FrameLayout(dlg.getContext());
			dlg.setCustomTitle(customTitle);
			itemBar = new ToolbarPopup(requireActivity(), customTitle, new ActionItemBar.ItemListenerAdapter() {
				@Override
				public void onNavigateUp() {
					dlg.cancel();
				}
			});
		}
		itemBar.setTitle(title);
		itemBar.setIcon(icon);
	}

	/**
	 * For a dialog whose input is ready at once: the keyboard opens with it.
	 */
	protected void showKeyboard() {
		Dialog dlg = getDialog();
		if (dlg != null)
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
