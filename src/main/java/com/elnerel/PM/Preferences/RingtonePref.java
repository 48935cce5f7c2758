/*
 * Notification-sound preference that launches the system ringtone picker and stores its choice.
 * ringtoneUri has three states: null for silent, the system default notification URI for
 * inheriting the default, or a specific sound. The picker is started with the item's list index as
 * its request code. PrefFragment.onActivityResult hands the result to onRingtonePicked, which
 * updates the URI, notifies the subclass and refreshes the list.
 */
package com.elnerel.PM.Preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cert.ListItem;

import com.elnerel.PM.R;
import com.elnerel.PM.CoreObjects.TreeNode;

public abstract class RingtonePref extends PrefItem
{
	private Uri ringtoneUri;
	/**
	 * The sound that inheriting stands for; when null, the picker offers no default entry.
	 */
	private Uri defaultUri;
	/**
	 * Marker stored in ringtoneUri when the preference inherits the default sound.
	 */
	public static final Uri defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI;
	private boolean showSilent = true;

	public RingtonePref(PrefFragment screen)
	{
		super(screen);
	}

	private static class RingtonePrefHolder extends PrefItem.PrefItemHolder
	{
		private final TextView titleView3;
		
		protected RingtonePrefHolder(ViewGroup parent, PrefFragment screen)
		{
			super(parent, screen);
			titleView3 = parent.findViewById(android.R.id.text1);
		}

		@Override
		public void bind(ListItem li)
		{
			bindRingtone((RingtonePref) li);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode node)
		{
			bindRingtone((RingtonePref) node);
		}

		@Override
		public void bind(PrefItem pref)
		{
			bindRingtone((RingtonePref) pref);
		}
		
		public void bindRingtone(RingtonePref p)
		{
			super.bind(p);
			String title = ((RingtonePref) item).getDisplayTitle();
			// A null or empty title, as when the ringtone cannot be loaded, hides the line.
			if (TextUtils.isEmpty(title)) {
				titleView3.setVisibility(View.GONE);
			} else {
				titleView3.setVisibility(View.VISIBLE);
				titleView3.setText(title);
			}
		}

		@Override
		protected int getContentLayoutRes()
		{
			return R.layout.pref_content_ringtone;
		}
	}

	private String getDisplayTitle()
	{
		Uri uri = ringtoneUri;
		// Null means silent and shows a fixed string.
		if (uri == null) {
			return app.getString(2131821168);
		}

		boolean isDefault = uri.equals(defaultNotificationUri);
		if (isDefault) {
			if (defaultUri == null)
				return app.getString(R.string.pref_ringtone_pattern, app.getString(2131821168));
			// When the default is the system default itself, the sound currently set for
			// notifications is looked up so its real title can be shown.
			if (defaultUri.equals(defaultNotificationUri))
				uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			else
				uri = defaultUri;
		}

		Ringtone ringtone = RingtoneManager.getRingtone(app, uri);
		if (ringtone != null) {
			String title = ringtone.getTitle(app);
			// Inherited sounds are shown through the pattern, marking the title as the default.
			if (isDefault)
				title = app.getString(R.string.pref_ringtone_pattern, title);
			return title;

		}
		return null;
	}

	@Override
	public byte getTypeCode()
	{
		return 2;
	}
	
	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent)
	{
		return new RingtonePrefHolder(parent, screen);
	}

	@Override
	public void onAttached(View view)
	{
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		Uri uri = ringtoneUri;
		if (uri != null) {
			// Without a default entry the inherit marker has no match in the picker, so no current
			// selection is passed.
			if (defaultUri == null && uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
				uri = null;

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		}

		if (defaultUri != null) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		}

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());

		screen.startActivityForResult(intent, screen.indexOfItem(this));
	}

	@Override
	public void saveValue(SharedPreferences.Editor editor)
	{
		if (key == null)
			return;

		Uri uri = ringtoneUri;
		// Silent is saved as an empty string, inheriting removes the key, and any other sound is
		// saved as its URI string.
		if (uri == null) editor.putString(key, "");
		else if (uri.equals(defaultNotificationUri)) editor.remove(key);
		else editor.putString(key, ringtoneUri.toString());
	}

	void onRingtonePicked(Intent intent)
	{
		boolean inherit;
		Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		// Picking the default entry, or silence when there is no default (both null), counts as
		// inheriting and is stored as the marker URI.
		if (uri == null) inherit = uri == defaultUri;
		else inherit = uri.equals(defaultUri);

		if (inherit)
			uri = defaultNotificationUri;

		ringtoneUri = uri;
		onRingtoneChanged(uri, inherit);
		screen.notifyDataChanged();
		screen.notifyItemChanged(this);
	}

	public RingtonePref setDefaultUri(Uri uri)
	{
		defaultUri = uri;
		return this;
	}

	public abstract void onRingtoneChanged(Uri uri, boolean isInherited);

	public RingtonePref(PrefFragment screen, String key, Uri uri)
	{
		this(screen);
		this.key = key;
		ringtoneUri = uri;
	}
}
