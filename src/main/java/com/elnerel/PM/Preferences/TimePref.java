/*
 * Time-of-day preference stored as minutes since midnight. Tapping the row opens a PrefDialog
 * whose TimePicker starts at the stored time, in the system's 12- or 24-hour style. On confirm the
 * picked time replaces minutes, and onTimeChanged runs and the row refreshes only when the time
 * differs. The list row formats the time through the app's short formatter, and saveValue writes
 * the int under key.
 */
package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import app.cert.ListItem;

import com.elnerel.PM.R;
import com.elnerel.PM.CoreObjects.TreeNode;

import java.util.Calendar;

public abstract class TimePref extends DialogPref
{
	/**
	 * Minutes since midnight; for example 570 is 9:30.
	 */
	private int minutes;

	public TimePref(PrefFragment screen)
	{
		super(screen);
	}

	@Override
	public byte getTypeCode()
	{
		return 10;
	}

	@Override
	protected View createView(PrefFragment.PrefDialog dlg)
	{
		final TimePicker v = new TimePicker(app);
		v.setIs24HourView(!is12HourFormat());

		// 570 splits into hour 9 and minute 30.
		v.setCurrentHour(minutes / 60);
		v.setCurrentMinute(minutes % 60);
		return v;
	}

	@Override
	protected void onDialogClosed(View view, boolean positiveResult)
	{
		super.onDialogClosed(view, positiveResult);
		if (positiveResult) {
			TimePicker picker = (TimePicker) view;
			// Back to minutes: 9:30 gives 9 * 60 + 30 = 570.
			int newVal = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
			if (minutes != newVal) {
				minutes = newVal;
				onTimeChanged(newVal);
				screen.notifyItemChanged(this);
			}
		}
	}

	private boolean is12HourFormat()
	{
		// Only the exact setting "12" selects 12-hour mode; a missing setting falls back to
		// 24-hour.
		return "12".equals(Settings.System.getString(app.getContentResolver(), "time_12_24"));
	}

	protected void onTimeChanged(int minutes)
	{
	}

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent)
	{
		return new TimePrefHolder(parent, screen);
	}

	@Override
	public void onAttached(View view)
	{
		new PrefFragment.PrefDialog(this, getTitle(), getIconResId()).show(screen.getFragmentManager(), "dlg");
	}

	@Override
	public void saveValue(SharedPreferences.Editor editor)
	{
		if (key != null)
			editor.putInt(key, minutes);
	}
	
	private static class TimePrefHolder extends PrefItem.PrefItemHolder
	{
		private final TextView titleView4;
		/**
		 * Reused for every bind with only hour and minute set, so the date and seconds stay those
		 * from when the holder was created.
		 */
		private final Calendar calendar = Calendar.getInstance();
		
		protected TimePrefHolder(ViewGroup parent, PrefFragment screen)
		{
			super(parent, screen);
			titleView4 = parent.findViewById(android.R.id.text1);
		}

		@Override
		public void bind(ListItem li)
		{
			bindTime((TimePref) li);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode node)
		{
			bindTime((TimePref) node);
		}

		@Override
		public void bind(PrefItem pref)
		{
			bindTime((TimePref) pref);
		}
		
		public void bindTime(TimePref p)
		{
			super.bind(p);
			int hours = ((TimePref) item).minutes / 60;
			int minutes = ((TimePref) item).minutes % 60;
			
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			String txt = ((TimePref) item).app.formatDateShort(calendar.getTimeInMillis());
			
			titleView4.setText(txt);
		}

		@Override
		protected int getContentLayoutRes()
		{
			return R.layout.pref_content_time;
		}
	}

	public TimePref(PrefFragment screen, String key, SharedPreferences prefs, int dflt)
	{
		this(screen);
		this.key = key;
		// With null prefs, minutes takes the default.
		if (prefs != null) {
			minutes = prefs.getInt(key, dflt);
		} else {
			minutes = dflt;
		}
	}
}
