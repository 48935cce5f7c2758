/*
 * Holds the app-wide settings as public fields with defaults, loads them once in the constructor
 * from a JSON-backed SharedPreferences file named Config.json, and offers a few derived views of
 * them. Several boolean options and a two-bit display mode are packed into the int geekFlags,
 * which hasFlag, setFlag, getDisplayMode and setDisplayMode read and write. getOrderBy turns the
 * chosen SortOrder and the starred option into an SQL ORDER BY clause. addPrefItems builds check
 * box and number items whose change callbacks write the new value straight into app.config, so the
 * running settings change without a reload.
 */
package app.prefs;

import storage.JsonSharedPrefs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import com.elnerel.PM.Preferences.PrefHost;
import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.IntPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class AppConfig {
	public SortOrder sortOrder = SortOrder.DATE_NEWER_FIRST;
	public boolean sortByThreads = true;
	public boolean sortStarredFirst = true;
	public boolean narrowHtmlView = true;
	public boolean openLinksExternally;
	public boolean hideQuotedText;
	public boolean downloadExternalImages = true;
	public boolean markMsgAsReadAfterScroll = true;
	public int markMsgAsReadAfterSeconds = 5;
	public final int lineCount = 7;
	public float fontScale = 1;

	/**
	 * Bit values for geekFlags. FLAG2, FLAG4, FLAG8 and FLAG64 are on by default (2+4+8+64 = 78),
	 * and the bits worth 512 and 1024 belong to the display mode.
	 */
	public static final int FLAG2 = 2;
	public static final int FLAG4 = 4;
	public static final int FLAG8 = 8;
	public static final int FLAG16 = 16;
	public static final int FLAG64 = 64;
	public static final int FLAG128 = 128;
	public static final int FLAG256 = 256;
	public static final int FLAG2048 = 2048;

	// display mode is kept in bits 9-10 of geekFlags
	private static final int DISPLAY_MODE_MASK = 3 << 9;

	/**
	 * Stored under the key "geekMode", not "geekFlags".
	 */
	public int geekFlags = FLAG2 | FLAG4 | FLAG8 | FLAG64;
	public boolean richTextEditor = true;
	public boolean debug;
	public boolean showCommonInbox = true;
	/**
	 * Counted in minutes, which is the unit the settings screen shows for it.
	 */
	public int idlePingTime = 15;
	public float notificationVolume = 1;
	public boolean notificationsEnabled = true;
	public boolean notificationsForNewMail = true;
	public boolean notificationsVibrate = true;
	public Uri notificationSound;
	public int notificationsLedColor = Color.WHITE;
	public boolean notificationsAllowSubtle = true;
	public boolean notificationsUseQuiet;
	public int notificationsQuietStart;
	public int notificationsQuietEnd;
	public boolean darkTheme;
	public boolean dataOnSdCard;
	public boolean offline;
	public boolean checkMailOnStart;
	public boolean autoSavePublicCerts;
	/**
	 * Built once in the constructor; every value loaded below comes from this store.
	 */
	public final SharedPreferences prefs;

	public boolean signMessages;
	public boolean encryptMessages;

	public boolean showOnlyUnread;

	public boolean manualSync;
	public boolean noAutoCheck;
	public boolean noBackgroundSync;
	public boolean resyncOnChange;
	public boolean autoConfig = true;
	/**
	 * Where set, account detection reaches this host ("host" or "host:port") in place of every
	 * server name it builds from the address' domain; the port counts only in autoconfig URLs.
	 */
	public String detectHost;
	private boolean draftUpload = true;
	private boolean flagSync = true;
	/**
	 * 0 follows the network's metered state, 2 always allows data, anything else never does.
	 */
	private int dataUsageMode;

	/**
	 * Each field starts from its declared or assigned default, which then serves as the fallback
	 * in the matching get call. All reads share one try block, so an exception from any read stops
	 * loading and leaves that field and every later one at its default.
	 */
	public AppConfig(ProfiMailApp app) {
		// Quiet hours are minutes after midnight: 19*60 = 1140 (19:00) to 7*60 = 420 (07:00), so
		// the default window crosses midnight.
		notificationsQuietStart = ((19 * 60) + 0);
		notificationsQuietEnd   = ((7 * 60) + 0);
		autoSavePublicCerts = true;
		File configFile = new File(app.getFilesDir(), "Config.json");
		prefs = new JsonSharedPrefs(configFile);

		try {
			debug = prefs.getBoolean("debug", false);

			// With no stored choice the theme is picked at random once and saved, so later
			// launches read the same value.
			if (prefs.contains("darkTheme")) darkTheme = prefs.getBoolean("darkTheme", darkTheme);
			else {
				SharedPreferences.Editor ed = prefs.edit();
				darkTheme = Math.random() > 0.5;
				ed.putBoolean("darkTheme", darkTheme).apply();
			}

			// The order is stored as SortOrder.key. A missing key, or one that matches no
			// constant, keeps DATE_NEWER_FIRST.
			String s = prefs.getString("sortOrder", null);
			if (s != null) {
				for (SortOrder so : SortOrder.values()) {
					if (so.key.equals(s)) {
						sortOrder = so;
						break;
					}
				}
			}
			sortByThreads = prefs.getBoolean("sortByThreads", sortByThreads);
			sortStarredFirst = prefs.getBoolean("sortStarredFirst", sortStarredFirst);
			narrowHtmlView = prefs.getBoolean("narrowHtmlView", narrowHtmlView);
			openLinksExternally = prefs.getBoolean("openLinksExternally", openLinksExternally);
			hideQuotedText = prefs.getBoolean("hideQuotedText", hideQuotedText);
			downloadExternalImages = prefs.getBoolean("downloadExternalImages", downloadExternalImages);
			markMsgAsReadAfterScroll = prefs.getBoolean("markMsgAsReadAfterScroll", markMsgAsReadAfterScroll);
			markMsgAsReadAfterSeconds = prefs.getInt("markMsgAsReadAfterSeconds", markMsgAsReadAfterSeconds);
			richTextEditor = prefs.getBoolean("richTextEditor", richTextEditor);
			notificationsEnabled = prefs.getBoolean("notificationsEnabled", notificationsEnabled);
			showCommonInbox = prefs.getBoolean("showCommonInbox", showCommonInbox);
			offline = prefs.getBoolean("offline", offline);
			checkMailOnStart = prefs.getBoolean("checkMailOnStart", checkMailOnStart);
			showOnlyUnread = prefs.getBoolean("showOnlyUnread", showOnlyUnread);

			fontScale = prefs.getFloat("fontScale", fontScale);
			// Clamps the scale to 0.5..2; a stored 3.0 becomes 2.0 and 0.2 becomes 0.5.
			fontScale = Math.max(.5f, Math.min(2.f, fontScale));

			idlePingTime = prefs.getInt("idlePingTime", idlePingTime);
			geekFlags = prefs.getInt("geekMode", geekFlags);
			notificationsForNewMail = prefs.getBoolean("notificationsForNewMail", notificationsForNewMail);
			notificationsVibrate = prefs.getBoolean("notificationsVibrate", notificationsVibrate);
			notificationsLedColor = prefs.getInt("notificationsLedColor", notificationsLedColor);
			notificationsAllowSubtle = prefs.getBoolean("notificationsAllowSubtle", notificationsAllowSubtle);
			notificationVolume = prefs.getFloat("notificationVolume", notificationVolume);

			{
				// Three cases: no stored key gives the system default notification URI, an empty
				// string gives null, and any other string is parsed as a Uri.
				String uri = prefs.getString("notificationSound", null);
				if (uri == null) notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI;
				else if (uri.equals("")) notificationSound = null;
				else notificationSound = Uri.parse(uri);
			}

			notificationsUseQuiet = prefs.getBoolean("notificationsUseQuiet", notificationsUseQuiet);
			notificationsQuietStart = prefs.getInt("notificationsQuietStart", notificationsQuietStart);
			notificationsQuietEnd = prefs.getInt("notificationsQuietEnd", notificationsQuietEnd);
			dataOnSdCard = prefs.getBoolean("dataOnSdCard", dataOnSdCard);
			autoSavePublicCerts = prefs.getBoolean("autoSavePublicCerts", autoSavePublicCerts);
			signMessages = prefs.getBoolean("signMessages", signMessages) ;
			encryptMessages = prefs.getBoolean("encryptMessages", encryptMessages) ;
			manualSync = prefs.getBoolean("manualSync", manualSync);
			noAutoCheck = prefs.getBoolean("noAutoCheck", noAutoCheck);
			noBackgroundSync = prefs.getBoolean("noBackgroundSync", noBackgroundSync);
			resyncOnChange = prefs.getBoolean("resyncOnChange", resyncOnChange);
			autoConfig = prefs.getBoolean("autoConfig", autoConfig);
			detectHost = prefs.getString("detectHost", detectHost);
			draftUpload = prefs.getBoolean("draftUpload", draftUpload);
			flagSync = prefs.getBoolean("flagSync", flagSync);
			dataUsageMode = prefs.getInt("dataUsageMode", dataUsageMode);
		} catch (Exception ignored) {
		}
	}

	public boolean isDraftUploadEnabled() { return draftUpload; }
	public boolean isFlagSyncEnabled() { return flagSync; }
	public int getDataUsageMode() { return dataUsageMode; }

	public boolean isFlag2() { return hasFlag(FLAG2); }
	public boolean isFlag4() { return hasFlag(FLAG4); }
	public boolean isFlag8() { return hasFlag(FLAG8); }
	public boolean isFlag16() { return hasFlag(FLAG16); }
	/**
	 * True when any bit of f is set; hasFlag(6) is true when only 4 is set.
	 */
	public boolean hasFlag(int f) { return (geekFlags & f) != 0; }

	/**
	 * Clears every bit of f first, then sets them all again only when val is true, so the other
	 * bits never change.
	 */
	public void setFlag(int f, boolean val) {
		geekFlags = geekFlags & ~f;
		if (val) geekFlags |= f;
	}

	/**
	 * With geekFlags = 78 | 1024 = 1102, masking with 1536 leaves 1024, and shifting by 9 gives
	 * mode 2.
	 */
	public int getDisplayMode() { return (geekFlags & DISPLAY_MODE_MASK) >> 9; }

	/**
	 * Expects val in 0..3 because it is shifted in without masking; 2 becomes 1024 and replaces
	 * both display bits.
	 */
	public void setDisplayMode(int val) {
		geekFlags = (geekFlags & ~DISPLAY_MODE_MASK) | (val << 9);
	}

	/**
	 * Each constant carries the key that is persisted, the SQL ORDER BY fragment and the string
	 * resource for its label.
	 */
	public enum SortOrder {
		DATE_NEWER_FIRST("newerFirst", "date DESC", R.string.newer_first),
		/**
		 * isAscending is true for the ascending orders ("date", "_id"). getOrderBy uses it to
		 * decide how to place starred messages.
		 */
		DATE_OLDER_FIRST("olderFirst", "date", R.string.older_first) {
			@Override
			public boolean isAscending() {
				return true;
			}
		},
		SUBJECT("subject", "subject COLLATE NOCASE", R.string.subject),
		/**
		 * The column is quoted with backticks because FROM is an SQL keyword.
		 */
		ADDRESS("address", "`from` COLLATE NOCASE", R.string.address),
		RECEIVE_ORDER("asReceived", "_id", R.string.as_received) {
			@Override
			public boolean isAscending() {
				return true;
			}
		},

		;

		public final String key;
		private final String sortSql;
		public final int labelRes;

		SortOrder(String key, String sql, int lbl) {
			this.key = key;
			sortSql = sql;
			labelRes = lbl;
		}

		/**
		 * Static accessor that lets getOrderBy read the private fragment.
		 */
		static String sqlOf(SortOrder so) { return so.sortSql; }

		public boolean isAscending() { return false; }
	}

	/**
	 * Without sortStarredFirst this returns the fragment alone. With it, DATE_NEWER_FIRST gives
	 * "~(flags&8), date DESC" and DATE_OLDER_FIRST gives "(flags&8), date".
	 */
	public String getOrderBy() {
		String s = SortOrder.sqlOf(sortOrder);
		if (sortStarredFirst) {
			StringBuilder sb = new StringBuilder(100);
			// In descending orders the key is ~(flags&8): -9 for rows with bit 8 set and -1 for
			// the rest, so those rows sort first under the default ascending order. Ascending
			// orders use the plain 8 or 0.
			if (!sortOrder.isAscending()) sb.append('~');
			sb.append("(flags&8)");
			sb.append(", ").append(s);
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Writes through app.getSettingsPrefs(), not through this instance's prefs field.
	 */
	public static void setAttachmentsSaveDir(ProfiMailApp app, String dir) {
		SharedPreferences.Editor ed = app.getSettingsPrefs().edit();
		ed.putString("attachmentsSaveDir", dir);
		ed.apply();
	}

	/**
	 * The prefs parameter hides the field, so the items read and write whatever store the caller
	 * passes.
	 */
	public void addPrefItems(PrefFragment f, PrefHost host, SharedPreferences prefs) {
		{
			// The initial value comes from this instance's field, but the override writes each
			// change to app.config before the base class handles it.
			CheckBoxPref cb = new CheckBoxPref(f, "narrowHtmlView", prefs, narrowHtmlView) {
				@Override protected void notifyChanged(boolean val) {
					app.config.narrowHtmlView = val;
					super.notifyChanged(val);
				}
			};
			cb.setTitleRes(R.string.narrow_html_view);
			cb.setSummaryRes(R.string.narrow_html_view_summary);
			host.addItem(cb);
		}

		{
			CheckBoxPref cb = new CheckBoxPref(f, "openLinksExternally", prefs, openLinksExternally) {
				@Override protected void notifyChanged(boolean val) {
					app.config.openLinksExternally = val;
					super.notifyChanged(val);
				}
			};
			cb.setTitleRes(R.string.open_links_externally);
			cb.setSummaryRes(R.string.open_links_externally_summary);
			host.addItem(cb);
		}

		{
			CheckBoxPref cb = new CheckBoxPref(f, "hideQuotedText", prefs, hideQuotedText) {
				@Override protected void notifyChanged(boolean val) {
					app.config.hideQuotedText = val;
					super.notifyChanged(val);
				}
			};
			cb.setTitleRes(R.string.hide_quoted_text);
			cb.setSummaryRes(R.string.hide_quoted_text_summary);
			host.addItem(cb);
		}

		{
			CheckBoxPref cb = new CheckBoxPref(f, "downloadExternalImages", prefs, downloadExternalImages) {
				@Override protected void notifyChanged(boolean val) {
					app.config.downloadExternalImages = val;
					super.notifyChanged(val);
				}
			};
			cb.setTitleRes(R.string.download_external_images);
			cb.setSummaryRes(R.string.download_external_images_summary);
			host.addItem(cb);
		}

		{
			// Offers 0 to 10 seconds; onValueSaved updates app.config before the base class saves.
			IntPref pref = new IntPref(f, "markMsgAsReadAfterSeconds", prefs, markMsgAsReadAfterSeconds) {
				@Override protected void onValueSaved(int val) {
					app.config.markMsgAsReadAfterSeconds = val;
					super.onValueSaved(val);
				}
			};
			pref.setTitleRes(R.string.mark_msg_as_read_after)
			.setSummaryRes(R.string.mark_msg_as_read_after_summary);
			pref
				.setMinValue(0)
				.setMaxValue(10);
			pref.setSuffix(f.getString(R.string.seconds));
			host.addItem(pref);
		}

		{
			CheckBoxPref cb = new CheckBoxPref(f, "markMsgAsReadAfterScroll", prefs, markMsgAsReadAfterScroll) {
				@Override protected void notifyChanged(boolean val) {
					app.config.markMsgAsReadAfterScroll = val;
					super.notifyChanged(val);
				}
			};
			cb.setTitleRes(R.string.mark_msg_as_read_after_scroll);
			cb.setSummaryRes(R.string.mark_msg_as_read_after_scroll_summary);
			host.addItem(cb);
		}
	}
}
