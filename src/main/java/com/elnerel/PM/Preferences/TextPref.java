/*
 * String preference edited in a dialog through a single EditText that the item owns and reuses.
 * createView fills the editor with the current value and, if a validator is set, enables the
 * dialog's positive button only while the text passes. onDialogClosed removes that watcher, and on
 * a positive result with changed text it stores the text and calls onValueChanged. The row holder
 * shows the value through the editor's transformation method, so masked input stays masked in the
 * list.
 */
package com.elnerel.PM.Preferences;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.R;

public abstract
class TextPref extends DialogPref {
	public interface TextValidator { boolean validate(String value); }

	private TextValidator validator;

	private CharSequence hint;
	/**
	 * The editor is created once per item and reused each time the dialog opens, so it must be
	 * detached from its old parent before being returned.
	 */
	protected final EditText editText;
	private String value;
	private android.text.TextWatcher watcher;

	public TextPref(PrefFragment screen) {
		super(screen);
		editText = new EditText(screen.getActivity());
		editText.setTextColor(0xffffffff);
	}

	public TextPref(PrefFragment screen, String key, SharedPreferences prefs, String defVal) {
		this(screen);
		this.key = key;
		if(prefs != null) value = prefs.getString(key, defVal);
		else value = defVal;
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) {
		if(key != null) ed.putString(key, value);
	}

	protected abstract void onValueChanged(String newValue);

	@Override
	protected View createView(final PrefFragment.PrefDialog dialog) {
		editText.setText(value);
		// Places the cursor at the end of the existing text.
		if(value != null) editText.setSelection(value.length());

		ViewParent vp = editText.getParent();
		// A view can have only one parent, so without this step adding it to a new dialog would
		// throw.
		if(vp != null) ((ViewGroup) vp).removeView(editText);

		if(validator != null) {
			// Validation only if there is TextValidator
			watcher = new android.text.TextWatcher() {
				@Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
				@Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

				@Override
				public void afterTextChanged(Editable editable) {
					if(validator != null) {
						String newValue = editable.toString();
						boolean result = validator.validate(newValue);
						((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(result);
					}
				}
			};
			// The watcher is removed again in onDialogClosed, so each createView leaves exactly
			// one watcher on the reused editor.
			editText.addTextChangedListener(watcher);
		}

		return editText;
	}

	@Override
	protected boolean isInlineEditor() { return true; }

	@Override
	protected void onDialogClosed(View v, boolean positiveResult) {
		if(watcher != null) {
			editText.removeTextChangedListener(watcher);
			watcher = null;
		}
		// The text is read before the base call notifies the screen. TextUtils.equals handles null
		// on either side.
		String _value = editText.getText().toString();
		super.onDialogClosed(v, positiveResult);
		// A cancel, or confirming unchanged text, leaves value as it was and skips onValueChanged;
		// the row is refreshed either way.
		if(positiveResult && !TextUtils.equals(value, _value)) {
			value = _value;
			onValueChanged(_value);
			screen.notifyItemChanged(this);
		}
		screen.refreshRow(this);
	}

	/**
	 * Sets the value without notifying anyone, and the next bind shows it.
	 */
	public TextPref setValue(String _value) {
		value = _value;
		return this;
	}

	public TextPref setValidator(TextValidator v) {
		validator = v;
		return this;
	}

	@Override
	public byte getTypeCode() { return 5; }

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new TextPrefHolder(parent, screen);
	}

	private static class TextPrefHolder extends PrefItemHolder {
		private final TextView textView;

		protected TextPrefHolder(ViewGroup parent, PrefFragment screen) {
			super(parent, screen);
			textView = (TextView) parent.findViewById(android.R.id.text1);
		}

		@Override
		protected int getContentLayoutRes() { return R.layout.preferences_text_item; }

		@Override
		public void bind(ListItem i) { bindTextPref(((TextPref) i)); }

		@Override
		public void bindState(TreeNode.CheckableTreeNode i) { bindTextPref(((TextPref) i)); }

		@Override
		public void bind(PrefItem i) { bindTextPref(((TextPref) i)); }

		public void bindTextPref(TextPref tp) {
			super.bind(tp);
			CharSequence txt = getValue(((TextPref) item));
			TransformationMethod tm = ((TextPref) item).editText.getTransformationMethod();
			// Passes the stored string through the editor's transformation so that the row shows
			// it the way the editor would.
			if((tm != null) && (txt != null)) txt = tm.getTransformation(txt, ((TextPref) item).editText);
			textView.setText(txt);
			textView.setHint(getHint(((TextPref) item)));
		}
	} // TextPrefHolder

	static CharSequence getHint(TextPref p) { return p.hint; }
	static String getValue(TextPref p)      { return p.value; }
	static TextValidator getValidator(TextPref p) { return p.validator; }
}
