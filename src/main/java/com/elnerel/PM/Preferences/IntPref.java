/*
 * Edits an integer preference in a dialog that has a text field and a seek bar kept in step with
 * each other, and shows the value in the list as a read-only row. createView builds both editors
 * from the stored value, range and step. The text watcher and the seek listener each update the
 * other control with that control's own listener detached, so neither echoes back. onDialogClosed
 * parses and clamps the text into value, drops the editor references and, on confirm, calls
 * onValueSaved; saveValue writes value under key.
 */
package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.cert.ListItem;

import com.elnerel.PM.R;
import com.elnerel.PM.CoreObjects.TreeNode;

import java.util.Locale;

public abstract class IntPref extends DialogPref
{
	/**
	 * The editor fields are set only while a dialog is open: createView fills them and
	 * onDialogClosed clears them.
	 */
	private SeekBar seekBar;
	private EditText editText;
	private ColorStateList textColors;
	private int minValue;
	private int maxValue = 100;
	private int value;
	/**
	 * Distance between seek bar positions; setStep replaces zero or negative input with 1 so that
	 * dividing by step stays defined.
	 */
	private int step = 1;
	private String suffix;

	public IntPref(PrefFragment screen)
	{
		super(screen);
	}

    public IntPref setValue(int value)
    {
        this.value = value;
        return this;
    }

    public IntPref setMaxValue(int maxValue)
	{
		this.maxValue = maxValue;
		return this;
	}
	
	public IntPref setMinValue(int minValue)
	{
		this.minValue = minValue;
		return this;
	}
	
	public IntPref setStep(int step)
	{
		this.step = step;
		if (step <= 0) this.step = 1;
		return this;
	}
	
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}
	
	/**
	 * List row: shows the value, a disabled seek bar as a gauge over the min..max range, and the
	 * suffix as the summary.
	 */
	private static class IntPrefHolder extends PrefItem.PrefItemHolder
	{
		private final TextView titleView2;
		private final TextView summaryView;
		private final SeekBar seekBar;
		
		protected IntPrefHolder(ViewGroup parent, PrefFragment screen)
		{
			super(parent, screen);
			titleView2 = parent.findViewById(android.R.id.text1);
			summaryView = parent.findViewById(R.id.summary);
			seekBar = parent.findViewById(R.id.seekbar);
			seekBar.setEnabled(false);
		}

		@Override
		public void bind(ListItem li)
		{
			bind2((IntPref) li);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode node)
		{
			bind2((IntPref) node);
		}

		@Override
		public void bind(PrefItem pref)
		{
			bind2((IntPref) pref);
		}
		
		/**
		 * All three bind overloads route here; super.bind stores the item that the casts below
		 * read.
		 */
		public void bind2(IntPref p)
		{
			super.bind(p);
			titleView2.setText(String.valueOf(((IntPref) item).value));
			seekBar.setMax(((IntPref) item).maxValue - ((IntPref) item).minValue);
			seekBar.setProgress(((IntPref) item).value - ((IntPref) item).minValue);
			summaryView.setText(((IntPref) item).suffix);
		}

		@Override
		protected int getContentLayoutRes()
		{
			return R.layout.pref_content_int;
		}
	}

	@Override
	public byte getTypeCode()
	{
		return 4;
	}
	
	@Override
	protected boolean isInlineEditor()
	{
		return true;
	}
	
	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent)
	{
		return new IntPrefHolder(parent, screen);
	}

	/**
	 * Keeps n within [minValue, maxValue]; with a range of 0..100, 150 becomes 100 and -5 becomes
	 * 0.
	 */
	private int clamp(int n)
	{
		if (n > maxValue)
			n = maxValue;
		else if (n < minValue)
			n = minValue;
		return n;
	}
	
	private final TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Text that does not parse, including empty text or a number beyond int range, stays
			// invalid and turns red.
			boolean valid = false;
			String txt = editText.getText().toString();
			try {
				int n = Integer.parseInt(txt);
				n = clamp(n);
				// Valid only when clamping left the number unchanged; with max 100, typing 150
				// turns red while the seek bar moves to its end.
				valid = n == Integer.parseInt(txt);
				setSeekBarProgress(seekBar, n);
			}
			catch (NumberFormatException e) {
			}
			
			applyTextColor(valid);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};

	private void applyTextColor(boolean valid)
	{
		if (valid)
			editText.setTextColor(textColors);
		else
			editText.setTextColor(Color.RED);
	}
	
	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Progress at touch start, so releasing the bar on the same position reports nothing.
		int startProgress;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			int progress = seekBar.getProgress();
			if (progress != startProgress) {
				// Maps progress back to a value; with min 10 and step 5, progress 3 gives 25. The
				// value field itself changes only when the dialog is confirmed.
				int v = minValue + progress * step;
				onValueChanged(v);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			startProgress = seekBar.getProgress();
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			int v = minValue + progress * step;
			// The watcher is detached so that writing the text does not re-enter afterTextChanged
			// and move the seek bar again.
			editText.removeTextChangedListener(textWatcher);
			editText.setText(String.valueOf(v));
			editText.selectAll();
			editText.addTextChangedListener(textWatcher);
			applyTextColor(true);
		}
	};
	
	@Override
	protected View createView(PrefFragment.PrefDialog dlg)
	{
		final LayoutInflater inf = screen.getLayoutInflater();
		final View v = inf.inflate(R.layout.int_pref_dialog, null);
		((TextView) v.findViewById(R.id.range)).setText(String.format(Locale.US, "%d - %d", minValue, maxValue));
		
		editText = v.findViewById(android.R.id.edit);
		// The text is set before the watcher is attached, so the initial value does not trigger
		// it.
		editText.setText(String.valueOf(value));
		editText.selectAll();
		editText.addTextChangedListener(textWatcher);
		// Read before any edit, so this holds the field's default colours for applyTextColor.
		textColors = editText.getTextColors();
		
		seekBar = v.findViewById(R.id.seekbar);
		// One position per step; with min 0, max 100 and step 5 the bar has a max of 20.
		seekBar.setMax((maxValue-minValue) / step);
		setSeekBarProgress(seekBar, value);
		
		return v;
	}
	
	/**
	 * The listener is detached during setProgress so onProgressChanged does not overwrite text
	 * being typed; with min 0 and step 5, a value of 37 lands on position 7 while the text keeps
	 * 37.
	 */
	private void setSeekBarProgress(SeekBar seekBar, int value)
	{
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress((value - minValue) / step);
		seekBar.setOnSeekBarChangeListener(seekListener);
	}
	
	@Override
	protected void onDialogClosed(View view, boolean positiveResult)
	{
		// Text that fails to parse leaves value unchanged, yet onValueSaved still runs on confirm.
		if (positiveResult) {
			try {
				String text = editText.getText().toString();
				int n = Integer.parseInt(text);
		        n = clamp(n);
		        value = n;
			}
			catch (NumberFormatException e) {
			}
		}
		
		super.onDialogClosed(view, positiveResult);
		editText.removeTextChangedListener(textWatcher);
		editText = null;
		textColors = null;
		seekBar.setOnSeekBarChangeListener(null);
		seekBar = null;
		if (positiveResult)
			onValueSaved(value);
	}

	protected void onValueSaved(int value)
	{
		screen.notifyItemChanged(this);
	}
	
	/**
	 * Called when a drag ends on a new position, with the live value; empty by default.
	 */
	protected void onValueChanged(int value)
	{
	}
	
	@Override
	public void saveValue(SharedPreferences.Editor editor)
	{
		if (key != null)
			editor.putInt(key, value);
	}

	/**
	 * Reads the stored int under key, falling back to dflt when the key is absent or prefs is
	 * null.
	 */
	public IntPref(PrefFragment screen, String key, SharedPreferences prefs, int dflt)
	{
		this(screen);
		this.key = key;
		if (prefs != null)
			value = prefs.getInt(key, dflt);
		else
			value = dflt;
	}
}
