/*
 * Builds the application-wide settings group: a language chooser, check boxes for single geekFlags
 * bits, a display-mode list and an idle ping interval. The flag and display-mode items change
 * config.geekFlags only in memory, and saveValue later writes the whole int under "geekMode". The
 * language and ping items write to the settings preferences as soon as they change.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.InfoItem;
import com.elnerel.PM.Preferences.IntPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefGroup;
import com.elnerel.PM.Preferences.PrefHeader;
import com.elnerel.PM.R;

class AppPrefsScreen extends PrefGroup {
	private final AppConfig config;
	/**
	 * Each entry is a two-letter code, a colon, then the display name; the code is read with
	 * substring(0, 2) and the name with substring(3).
	 */
	private static final String[] languages = {
			"en:English",
			"cs:Česky",
			"de:Deutsch",
			"fr:Français",
			"it:Italiano",
			"hu:Magyar",
			"nl:Nederlands",
			"pl:Polski",
			"ru:Русский",
			"tr:Türkçe",
			"sk:Slovensky",
			"es:Spanish"
	};

	AppPrefsScreen(final PrefFragment f) {
		super(f);
		config = f.getApp().config;

		setIconResId(R.drawable.ic_tab_settings)
		.setTitleRes(R.string.app_name)
		.setSummaryRes(R.string.pref_screen_app);
	}

	private void refreshItem() {
		screen.notifyItemChanged(this);
	}

	/**
	 * Requires the owning screen to be a MainSettingsFragment; the cast fails otherwise.
	 */
	private void reloadSettings() {
		((MainSettingsFragment)screen).markSettingsChanged();
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) {
		// This is the only place the flag and display-mode changes are persisted.
		ed.putInt("geekMode", config.geekFlags);
	}

	/**
	 * A check box bound to one geekFlags bit. With inverted set, the box shows the bit's
	 * complement.
	 */
	private class FlagPrefItem extends CheckBoxPref {
		private final int flag;
		private final boolean inverted;

		public FlagPrefItem(int flag) { this(flag, false); }

		public FlagPrefItem(int flag, boolean inverted) {
			super(AppPrefsScreen.this.screen);
			this.flag = flag;
			this.inverted = inverted;
			setChecked3(config.hasFlag(flag) ^ inverted);
		}

		@Override
		protected void notifyChanged(boolean isChecked) {
			// Undoes the inversion before storing; for an inverted item, unchecking gives false ^
			// true = true and sets the bit.
			isChecked = isChecked ^ inverted;
			config.setFlag(flag, isChecked);
			refreshItem();
		}
	}

	@Override
	protected void populate(final PrefFragment f) {
		addItem(new PrefHeader(f)
				.setTitleRes(R.string.app_name));

		final SharedPreferences prefs = app.getSettingsPrefs();

		ListPref language = new ListPref(f) {
			@Override protected void onSelectionChanged() {
				String lang;
				// Entry 0 is the device-specific choice, so it stores no code; every other entry
				// is shifted by one relative to languages.
				if (selectedIndex == 0) lang = null;
				else lang = languages[selectedIndex - 1].substring(0, 2);
				// Does nothing when the code equals the stored one, so selecting the current
				// language triggers no locale change or reload.
				if (!TextUtils.equals(lang, prefs.getString("language", null))) {
					SharedPreferences.Editor ed = prefs.edit();
					if (lang != null)
						ed.putString("language", lang);
					else
						ed.remove("language");
					ed.apply();
					screen.refreshRow(this);
					app.applyLocale(true);
					reloadSettings();
				}
			}
		};

		language.setTitleRes(R.string.pref_language).setSummaryRes(R.string.pref_language_brief);

		String lang = prefs.getString("language", null);

		CharSequence s[] = new CharSequence[languages.length + 1];
		s[0] = app.getText(R.string.device_specific);
		int selected = -1;
		// The list gets one extra slot at the front; a stored "de" matches languages[2] and
		// selects entry 3.
		for (int i = 0; i < languages.length; i++) {
			int idx = i + 1;
			String l = languages[i];
			s[idx] = l.substring(3);
			if (selected == -1 && lang != null)
				if (lang.contentEquals(l.subSequence(0, 2))) selected = idx;
		}
		// With no stored language, or an unknown code, entry 0 (device-specific) is selected.
		language.setEntries(s, selected == -1 ? 0 : selected);
		addItem(language);

		addItem(new FlagPrefItem(AppConfig.FLAG2)
				.setTitleRes(R.string.geek_ssl)
				.setSummaryRes(R.string.geek_ssl_summary));

		addItem(new FlagPrefItem(AppConfig.FLAG4)
				.setIconResId(R.drawable.ic_flag_black_24)
				.setTitleRes(R.string.geek_idle)
				.setSummaryRes(R.string.geek_idle_summary));

		addItem(new FlagPrefItem(AppConfig.FLAG8)
				.setIconResId(R.drawable.ic_star_black_24)
				.setTitleRes(R.string.star_first)
				.setSummaryRes(R.string.star_first_summary));

		addItem(new FlagPrefItem(AppConfig.FLAG16)
				.setTitleRes(R.string.show_more)
				.setSummaryRes(R.string.show_more_summary));

		// Inverted, so the HTML box is checked while FLAG2048 is clear, and unchecking it sets the
		// bit.
		addItem(new FlagPrefItem(AppConfig.FLAG2048, true)
				.setTitle("HTML")
				.setSummaryRes(R.string.plain_text_only));

		{
			ListPref lp = new ListPref(f) {
				@Override protected void onSelectionChanged() {
					int val = selectedIndex;
					// modes 0 and 1 are listed in swapped order
					if (val < 2) val = 1 - val;
					config.setDisplayMode(val);
					refreshItem();
				}
			};
			lp.setTitleRes(R.string.display_mode)
			.setSummaryRes(R.string.display_mode_brief);
			// The same swap applies when showing the current mode: mode 0 shows as entry 1
			// ("regular"), mode 1 as entry 0 ("narrow"), and mode 2 stays "wide".
			int val = config.getDisplayMode();
			if (val < 2) val = 1 - val;
			CharSequence[] cs = {
					app.getText(R.string.narrow),
					app.getText(R.string.regular),
					app.getText(R.string.wide)
			};
			lp.setEntries(cs, val);
			addItem(lp);
		}

		addItem(new FlagPrefItem(AppConfig.FLAG64)
				.setTitleRes(R.string.small_images)
				.setSummaryRes(R.string.small_images_summary));

		addItem(new FlagPrefItem(AppConfig.FLAG128)
				.setTitleRes(R.string.show_email_address)
				.setSummaryRes(R.string.show_email_address_summary));

		addItem(new FlagPrefItem(AppConfig.FLAG256)
				.setTitleRes(R.string.bar_percentage)
				.setSummaryRes(R.string.bar_percentage_summary));

		{
			IntPref pt = new IntPref(f) {
				@Override protected void onValueSaved(int val) {
					super.onValueSaved(val);
					config.idlePingTime = val;
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("idlePingTime", config.idlePingTime);
					ed.apply();
					// Cycles the offline state only while the app is online, so a user who chose
					// offline stays offline.
					if (!config.offline) {
						app.setOffline(true);
						app.setOffline(false);
					}
				}
			};
			pt.setValue(config.idlePingTime);
			// Debug builds allow 1 minute; other builds start at 3, and all cap at 60.
			pt.setMinValue(app.isDebugBuild() ? 1 : 3).setMaxValue(60);
			pt.setSuffix(app.getString(R.string.minutes));
			pt.setTitleRes(R.string.idle_ping_freq)
			.setSummaryRes(R.string.idle_ping_freq_summary);
			addItem(pt);
		}

		addItem(new InfoItem(f));
	}
}
