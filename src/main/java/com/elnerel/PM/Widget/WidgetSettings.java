/*
 * Holds one widget's stored configuration: a display name, a set of folders, and a packed int of
 * options, kept in the "widgets" table row whose _id is the widget id. loadFromDatabase fills the
 * fields and marks the row as existing, so saveToDatabase updates it rather than inserting.
 * Options are read and written through bit masks on flags.
 */
package com.elnerel.PM.Widget;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class WidgetSettings {
  /**
   * Bits 0-2 enable sound, vibrate and LED; bit 3 is show-count, bit 4 text-only, bits 8-11 view
   * mode and bits 12-23 update interval.
   */
  private int flags = 245760;
  private static final int VIEW_MODE_MASK = 0xF00;
  private static final int UPDATE_INTERVAL_MASK = 0xFFF000;
  private static final int IS_SHOW_COUNT = 0x008;
  private static final int IS_TEXT_ONLY = 0x010;
  /**
   * True once a row is known to be stored; it selects update over insert.
   */
  boolean exists;

  final int widgetId;
  String name;
  Set<Folder2> folders = new HashSet<>();

  WidgetSettings(int _widgetId) {
  	widgetId = _widgetId;
  }

  int getViewMode() {
    // Example: flags 0x00F108 gives view mode 1, and getUpdateInterval gives 0xF, i.e. 15.
    return (flags&VIEW_MODE_MASK)>>8;
  }

  int getUpdateInterval() {
    return (flags&UPDATE_INTERVAL_MASK)>>>12;
  }

  boolean isTextOnly() {
    return (flags&IS_TEXT_ONLY) != 0;
  }

  boolean isShowCount() {
    return (flags&IS_SHOW_COUNT) != 0;
  }

  /**
   * Folders are cleared first, so a false return leaves an empty folder set and flags unchanged.
   */
  boolean loadFromDatabase(ProfiMailApp app) {
    folders.clear();
    final SQLiteDatabase db;
		try {
	    db = app.getDatabase();
    } catch (SQLiteException e1) {
	    e1.printStackTrace();
	    return false;
    }
		final Cursor c = db.query("widgets", new String[] { "name", "folders", "flags" }, "_id=?", new String[] { String.valueOf(widgetId) }, null, null, null, "1");
		try {
		  if (!c.moveToFirst())
		    return false;

		  exists = true;

		  name = c.getString(0);
		  final String flds = c.getString(1);
		  if (flds != null) {
		    // Folder ids are stored comma-separated; entries that fail to parse or name no known
		    // folder are skipped.
		    final String[] ss = flds.split(",");
		    final int count = ss.length;
		    for (int i = 0; i < count; ++i) {
          final String folderId = ss[i];
          try {
            final long fid = Long.parseLong(folderId);
            final Folder2 f = app.findFolderById(fid);
            if (f != null)
              folders.add(f);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
		  }
		  flags = c.getInt(2);
    } finally {
      c.close();
    }

		return true;
  }

  void saveToDatabase(SQLiteDatabase db) {
    final ContentValues cv = new ContentValues();

    cv.put("name", name);

    final StringBuilder flds = new StringBuilder();
    for (Iterator i = folders.iterator(); i.hasNext();) {
      final Folder2 folder = (Folder2)i.next();
      if (flds.length() > 0)
        flds.append(',');
      flds.append(folder.rowId);
    }

    cv.put("folders", flds.toString());
    cv.put("flags", Integer.valueOf(flags));
    // The first save inserts with the widget id as _id; later saves update that row.
    if (exists) {
      db.update("widgets", cv, "_id=?", new String[] { String.valueOf(widgetId) });
    } else {
      cv.put("_id", widgetId);
      db.insert("widgets", null, cv);
      exists = true;
    }
  }

  void setViewMode(int _viewMode) {
  	// The value must fit in 4 bits, and an interval in 12 bits, or it spills into the neighbouring
  	// fields.
  	flags = (flags&~VIEW_MODE_MASK) | (_viewMode<<8);
  }

  void setUpdateInterval(int _updateInterval) {
  	flags = (flags&~UPDATE_INTERVAL_MASK) | (_updateInterval<<12);
  }

  void setTextOnly(boolean _textOnly) {
  	flags = (flags&~IS_TEXT_ONLY) | (_textOnly ? IS_TEXT_ONLY : 0);
  }

  void setShowCount(boolean v) {
    flags = (flags&~IS_SHOW_COUNT) | (v ? IS_SHOW_COUNT : 0);
  }

  private static final int IS_ENABLE_SOUND = 1;
  private static final int IS_ENABLE_VIBRATE = 2;
  private static final int IS_ENABLE_LED = 4;

  /**
   * Disable options are stored as inverted enable bits, so clearing a bit disables the feature.
   */
  void setVibrateDisabled(boolean v) {
  	flags = (flags&~IS_ENABLE_VIBRATE) | (v ? 0 : IS_ENABLE_VIBRATE);
  }

  void setSoundDisabled(boolean v) {
  	flags = (flags&~IS_ENABLE_SOUND) | (v ? 0 : IS_ENABLE_SOUND);
  }

  void setLedDisabled(boolean v) {
  	flags = (flags&~IS_ENABLE_LED) | (v ? 0 : IS_ENABLE_LED);
  }

  boolean isVibrateDisabled() {
    return (flags&IS_ENABLE_VIBRATE) == 0;
  }

  boolean isSoundDisabled() {
    return (flags&IS_ENABLE_SOUND) == 0;
  }

  boolean isLedDisabled() {
    return (flags&IS_ENABLE_LED) == 0;
  }
}
