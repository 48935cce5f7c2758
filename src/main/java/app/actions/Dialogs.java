/*
 * Provides the dialog-backed action items built on a fragment: a confirm dialog, a text-entry
 * dialog and a shared base that puts title and icon into the fragment arguments. An action calls
 * one of the static show helpers, which builds the dialog fragment from the action's title and
 * icon resources and shows it with its class name as tag. Each dialog builds its AlertDialog in
 * initDialog and reports through a callback held in a plain field. A dialog recreated by the
 * system through its no-argument constructor has no callback and dismisses itself in onCreate.
 */
package app.actions;

import app.actionbar.ActionItemBar;
import app.util.AppUtils;
import app.util.BaseDialogFragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public abstract class Dialogs extends ActionItemBar.RunnableItem {
	/**
	 * Fragment this action belongs to; getApp reaches the application through its activity.
	 */
	protected final Fragment fragment;

	protected Dialogs(Fragment fragment, int titleRes, int iconRes) {
		super(titleRes, iconRes);
		this.fragment = fragment;
	}

	protected Dialogs(Fragment fragment, String title, int iconRes) {
		super(title, iconRes);
		this.fragment = fragment;
	}

	protected static void showDialog(FragmentManager fm, DialogFragment df) {
		// The simple class name is the fragment tag, so every dialog of one class shares a tag.
		df.show(fm.beginTransaction(), df.getClass().getSimpleName());
	}

	/**
	 * An inputType of 0 is turned into plain text input by the TextEnterDialog constructor; the
	 * returned dialog lets the caller adjust it, for example with setMaxLength before it is built.
	 */
	protected static TextEnterDialog showTextEnterDialog(Dialogs action, FragmentManager fm, TextEnterCallback callback, String message, String initialText, int inputType) {
		TextEnterDialog dlg = new TextEnterDialog(action, callback, message, initialText, inputType);
		showDialog(fm, dlg);
		return dlg;
	}

	protected static void showLayoutDialog(Dialogs action, Fragment f, TextEnterCallback callback, int layoutId) {
		TextEnterDialog dlg = new TextEnterDialog(action, callback, layoutId);
		// Unlike the other helpers, this one always uses the given fragment's parent manager.
		showDialog(f.getParentFragmentManager(), dlg);
	}

	protected ProfiMailApp getApp() {
		// Needs the fragment to be attached, since getActivity has no activity otherwise.
		return (ProfiMailApp) fragment.getActivity().getApplication();
	}

	protected OkCancelDialog showOkCancelDialog(FragmentManager fm, OkCancelDialog.OkCancelCallback callback, String message) {
		OkCancelDialog dlg = new OkCancelDialog(this, callback, message);
		showDialog(fm, dlg);
		return dlg;
	}

	/**
	 * Yes/no confirmation that calls the callback only on the positive button; the message and
	 * callback live in fields, not in the arguments.
	 */
	public static final class OkCancelDialog extends DialogBase {
		private OkCancelCallback callback;
		private String message;
		private int buttonText;

		/**
		 * Used when the system recreates the fragment; callback stays null, so onCreate dismisses
		 * it.
		 */
		public OkCancelDialog() {
		}

		OkCancelDialog(Dialogs action, OkCancelCallback callback, String message) {
			super(action);
			this.callback = callback;
			this.message = message;
		}

		@Override
		protected void initDialog(AlertDialog dlg) {
			super.initDialog(dlg);
			dlg.setMessage(message);
			// With a custom label the buttons are set explicitly, with cancel as the second;
			// otherwise the base class default buttons are used.
			if (buttonText != 0)
				setButtons(dlg, buttonText, R.string.cancel, 0);
			else
				setupDialogButtons(dlg);
		}

		/**
		 * Label of the confirming button in place of OK; set it before the dialog is built.
		 */
		public void setButtonText(int textRes) {
			buttonText = textRes;
		}

		@Override
		protected void onPositive(AlertDialog dlg) {
			callback.onOk();
		}

		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
			// recreated by the system without a callback, nothing to report to
			if (callback == null) {
				AppUtils.logError("Dismissing OkCancel dialog, no callback.");
				dismiss();
			}
		}

		public interface OkCancelCallback {
			void onOk();
		}
	}

	public interface TextEnterCallback {
		void onResult(String text);

		boolean isValid(CharSequence text);
	}

	public interface LayoutTextEnterCallback extends TextEnterCallback {
		void onViewCreated(View view);
	}

	/**
	 * Asks for one line of text, either in a created EditText under a message or in an inflated
	 * layout, and passes the text to the callback when it passes isValid.
	 */
	public static class TextEnterDialog extends DialogBase {
		protected String initialText;
		protected EditText editText;
		private String message;
		private TextEnterCallback callback;
		private int inputType;
		private int maxLength;
		private int layoutRes;
		private EditText preparedText;

		public TextEnterDialog() {
		}

		public TextEnterDialog(Dialogs action, TextEnterCallback callback, String message, String initialText, int inputType) {
			super(action);
			this.callback = callback;
			this.message = message;
			this.initialText = initialText;
			this.inputType = inputType;
			// For example showTextEnterDialog(..., 0) gets InputType.TYPE_CLASS_TEXT.
			if (inputType == 0)
				this.inputType = InputType.TYPE_CLASS_TEXT;
		}

		TextEnterDialog(Dialogs action, TextEnterCallback callback, int layoutId) {
			super(action);
			this.callback = callback;
			// Layout mode leaves message and initialText null; the layout supplies the text field.
			layoutRes = layoutId;
		}

		static TextEnterCallback getCallback(TextEnterDialog textEnterDialog) {
			return textEnterDialog.callback;
		}

		/**
		 * Valid only after initDialog has set editText.
		 */
		private String getText() {
			return editText.getText().toString();
		}

		private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String t = getText();
			// The keyboard action closes the dialog only for valid text and returns true even when
			// the text is invalid, so the dialog stays open in that case.
			if (callback.isValid(t)) {
				getDialog().dismiss();
				callback.onResult(t);
			}
			return true;
		}

		public void setMaxLength(int n) {
			maxLength = n;
		}

		/**
		 * Runs after the initial text has been selected; a subclass may put the cursor at its end.
		 */
		public void moveCursorToEnd() {
		}

		@Override
		public void onStart() {
			super.onStart();
			// The listener is added once per EditText; a rebuilt dialog has a new EditText and is
			// set up again.
			if (preparedText == editText)
				return;
			preparedText = editText;
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					AlertDialog dlg = (AlertDialog) getDialog();
					// The positive button follows isValid on every change, so an invalid entry
					// cannot be confirmed.
					dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(getCallback(TextEnterDialog.this).isValid(s));
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// Set after the listener is attached so the button state is computed for the initial
			// text too.
			editText.setText(initialText);
			editText.selectAll();
			moveCursorToEnd();
			// Asks for the soft keyboard to show as soon as the dialog starts.
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		@Override
		protected void initDialog(AlertDialog dlg) {
			super.initDialog(dlg);
			// layoutRes 0 selects the message-plus-EditText mode; any other value is a layout to
			// inflate.
			if (layoutRes == 0) {
				dlg.setMessage(message);
				editText = new EditText(dlg.getContext());
				editText.setTransformationMethod(new SingleLineTransformationMethod());
				editText.setInputType(inputType);
				dlg.setView(editText);
			} else {
				View layout = dlg.getLayoutInflater().inflate(layoutRes, null);
				dlg.setView(layout);
				// The layout must contain a view with id text; a LayoutTextEnterCallback can then
				// set up the rest of the layout.
				editText = layout.findViewById(R.id.text);
				if (callback instanceof LayoutTextEnterCallback)
					((LayoutTextEnterCallback) callback).onViewCreated(layout);
			}
			editText.setOnEditorActionListener((v, actionId, event) -> TextEnterDialog.this.onEditorAction(v, actionId, event));
			// A positive limit replaces the field's input filters with a single length filter; 0
			// means no limit.
			if (maxLength > 0)
				editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

			setupDialogButtons(dlg);
		}

		@Override
		protected void onPositive(AlertDialog dlg) {
			callback.onResult(getText());
		}

		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
			// recreated by the system without a callback, nothing to report to
			if (callback == null) {
				AppUtils.logInfo("Dismissing TextEnterDialog, no callback.");
				dismiss();
			}
		}
	}

	/**
	 * Keeps the title and icon in the fragment arguments so they are still there when the system
	 * recreates the dialog, and applies them to the item bar when the dialog is built.
	 */
	public static abstract class DialogBase extends BaseDialogFragment {

		protected DialogBase() {
		}

		protected DialogBase(Dialogs action) {
			// Copies the resource ids from the action; a 0 id is stored but later skipped.
			setTitleRes(action.titleRes);
			setIconRes(action.iconRes);
		}

		public void setTitleRes(int titleId) {
			putIntArg("titleId", titleId);
		}

		public void setIconRes(int iconRes) {
			putIntArg("icon", iconRes);
		}

		private Bundle getOrCreateArgs() {
			// The argument bundle is created on the first put and reused by all later puts.
			Bundle b = getArguments();
			if (b == null) {
				b = new Bundle();
				setArguments(b);
			}
			return b;
		}

		public void putIntArg(String name, int val) {
			getOrCreateArgs().putInt(name, val);
		}

		public void putParcelableArg(String name, Parcelable data) {
			getOrCreateArgs().putParcelable(name, data);
		}

		public void putCharSequenceArg(String name, CharSequence data) {
			getOrCreateArgs().putCharSequence(name, data);
		}

		public void setIconBitmap(Bitmap iconBm) {
			putParcelableArg("iconBm", iconBm);
		}

		public void setTitleText(CharSequence text) {
			putCharSequenceArg("title", text);
		}

		@Override
		protected void initDialog(AlertDialog dlg) {
			Bundle b = getArguments();
			// With no arguments at all, neither the title nor the icon is applied.
			if (b != null) {
				setIconAndTitle(dlg, 0, 0);
				itemBar.setDisplayHomeAsUpEnabled(true);

				// explicit title text wins over the title resource
				CharSequence title = b.getCharSequence("title");
				if (title != null) {
					itemBar.setTitle(title);
				} else {
					// getInt returns 0 for a missing key, which skips the title.
					int titleId = b.getInt("titleId");
					if (titleId != 0)
						itemBar.setTitle(titleId);
				}

				// icon bitmap wins over the icon resource
				Bitmap iconBm = b.getParcelable("iconBm");
				if (iconBm != null) {
					BitmapDrawable d = new BitmapDrawable(getResources(), iconBm);
					itemBar.setIcon(d);
				} else {
					int icon = b.getInt("icon");
					if (icon != 0)
						itemBar.setIcon(icon);
				}
			}
		}
	}
}
