/*
 * Feeds a home-screen widget's scrolling message list and keeps its header line up to date. On
 * each data refresh, onDataSetChanged reloads the widget's settings, queries the messages of the
 * configured folders through one cursor, and rebuilds the header; getViewAt then turns cursor rows
 * into list items. Taps toggle ids in an in-memory selection set, which deleteMarked and
 * hideMarked apply to the database before clearing it. App-wide change events reach onItemChanged,
 * which either marks the cursor stale or redraws only the header. The synchronized refresh,
 * item-building and event methods share one lock, so the cursor is not swapped while a row is
 * read.
 */
package com.elnerel.PM.Widget;

import app.util.AppUtils;
import app.util.SenderIconProvider;

import android.text.format.DateUtils;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.Fragment.MessageViewActivity;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Registered in app.widgetAdapters under its widget id from construction until onDestroy.
 */
public class WidgetAdapter implements RemoteViewsService.RemoteViewsFactory, ListChangeListener {
  private Cursor cursor;

  /**
   * Maps folder row id to Folder2, rebuilt from settings on every reload so cursor rows can find
   * their folder.
   */
  private final Map foldersById = new HashMap();
  private final ProfiMailApp app;
  /**
   * Set when the cursor must be re-queried on the next onDataSetChanged; starts true so the first
   * refresh loads data.
   */
  private boolean dirty = true;
  private final SenderIconProvider thumbnailProvider;
  private final boolean hideActions;
  private final AppWidgetManager appWidgetManager;
  private final WidgetSettings settings;
  /**
   * Row ids of messages the user has marked; survives reloads but is pruned to rows still listed.
   */
  private final Set selectedIds = new HashSet();
  private RemoteViews loadingView;
  private RemoteViews itemView;
  private boolean locked;
  private static final String[] projection;

  // message id/flags columns, followed by the folder id
  static {
    // One extra slot so the folder id always sits in the last column, which loadMessage reads by
    // index.
    projection = new String[Message2.idFlagsColumns.length + 1];
    System.arraycopy(Message2.idFlagsColumns, 0, projection, 0, Message2.idFlagsColumns.length);
    projection[Message2.idFlagsColumns.length] = "folderId";
  }

  WidgetAdapter(WidgetService service, ProfiMailApp ma, int appWidgetId, boolean _hideActions) {
    app = ma;

    // With the config flag set, icons load asynchronously and each finished load triggers a redraw
    // without re-querying.
    if (app.config.hasFlag(256)) {
      thumbnailProvider = new SenderIconProvider.FaviconProvider(app) {
        @Override
        protected void onIconLoaded(String maIconName, Drawable d) {
          invalidateData(false);
        }
      };
    } else {
      thumbnailProvider = new SenderIconProvider.DefaultIconProvider(app);
    }

    hideActions = _hideActions;
    appWidgetManager = AppWidgetManager.getInstance(app);
    settings = new WidgetSettings(appWidgetId);
    app.widgetAdapters.put(appWidgetId, this);
  }

  /**
   * Applies the flag change to all messages, then uploads each folder returned as a key of the
   * change map, so only folders that had changes are touched.
   */
  private static void updateMessages(ProfiMailApp app, Collection messages, int flags, int mask) {
    final Map changes = Message2.updateFlagsOfMessages(messages, flags, mask, true);
    for (Iterator i = changes.keySet().iterator(); i.hasNext(); ) {
      Folder2 f = (Folder2)i.next();
      f.uploadFolder();
    }
  }

  /**
   * Re-reads settings first so the folder map, query and header all use the current folder set.
   * The old cursor is closed before the new query, and with no folders the cursor stays null, so
   * getCount reports 0.
   */
  private void reloadMessages(RemoteViews rv) {
    settings.loadFromDatabase(app);
    foldersById.clear();
    for (Folder2 f: (Set<Folder2>) settings.folders)
      foldersById.put(f.rowId, f);

    if (cursor != null) {
      cursor.close();
      cursor = null;
    }

    final String sortOrder = app.config.getOrderBy();

    // Compared afterwards so the header's selection counter is pushed only when pruning removed
    // ids.
    final int oldCount = selectedIds.size();

    if (!settings.folders.isEmpty()) {
      final String selectionQuery = buildSelectionQuery();
      final SQLiteDatabase db = app.getDatabase();
      cursor = db.query("messages", MailMessage.allColumns, selectionQuery, null, null, null, sortOrder);

      // Rebuilds the selection from the rows that match both the list query and the old ids, so
      // messages that left the list also leave the selection.
      if (!selectedIds.isEmpty()) {
        // keep only selected messages that are still listed
        final String idList = DbUtils.toSqlList(selectedIds);
        selectedIds.clear();

        final Cursor cs = db.query("messages", DbUtils.ID_COLUMNS, selectionQuery + " AND _id IN " + idList, null, null, null, null);
        while (cs.moveToNext()) {
          final long rowId = cs.getLong(0);
          selectedIds.add(rowId);
        }
        cs.close();
      }
    } else {
      selectedIds.clear();
    }

    // In ascending order the newest messages are last, so the list is scrolled as far down as
    // possible.
    if (app.config.sortOrder.isAscending())
      rv.setScrollPosition(R.id.message_list, Integer.MAX_VALUE);

    if (selectedIds.size() != oldCount)
      updateSelectionCount();
  }

  /**
   * Builds a WHERE clause of folder ids plus a flag test chosen by view mode. Example: folders 3
   * and 7 in view mode 1 give "folderId IN(3,7) AND (flags & 1106) == 1024". Callers make sure the
   * folder set is not empty, since an empty IN() list would be produced otherwise.
   */
  private String buildSelectionQuery() {
    final StringBuilder selection = new StringBuilder();

    selection.append("folderId");
    selection.append(" IN(");
    boolean first = true;

    for (Iterator i = settings.folders.iterator(); i.hasNext();) {
      final Folder2 f = (Folder2)i.next();
      if (first)
        first = false;
      else
        selection.append(',');

      selection.append(f.rowId);
    }
    selection.append(')');

    int mask, val;
    switch (settings.getViewMode()) {
      case 0:
        mask = 82;
        val = 0;
        break;

      case 1:
        mask = 1106;
        val = 1024;
        break;

      default:
        mask = 66;
        val = 0;
    }

    selection.append(" AND (");
    selection.append("flags");
    selection.append(" & ");
    selection.append(mask);
    selection.append(") == ");
    selection.append(val);

    return selection.toString();
  }

  /**
   * Clears the selection and hides the counter panel through a partial header update.
   */
  private void resetSelectionView() {
    selectedIds.clear();
    final RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_header);
    rv.setViewVisibility(R.id.selection_count_panel, View.GONE);
    appWidgetManager.partiallyUpdateAppWidget(settings.widgetId, rv);
  }

  /**
   * Returns null when the row is gone or its folder is not among this widget's folders.
   */
  private Message2 loadMessage(long rowId) {
    Message2 res = null;
    final SQLiteDatabase db = app.getDatabase();
    final Cursor c = db.query("messages", projection, "_id=" + rowId, null, null, null, null, "1");
    if (c.moveToFirst()) {
      final long folderId = c.getLong(projection.length - 1);
      final Folder2 f = (Folder2)foldersById.get(folderId);
      if (f != null)
        res = new Message2(f, c);
    }
    c.close();
    return res;
  }

  /**
   * Asking the host to refresh the list always happens; only with true does that refresh re-run
   * the query, otherwise rows are just redrawn from the current cursor.
   */
  private void invalidateData(boolean recreateCursor) {
    if (recreateCursor)
      dirty = true;
    appWidgetManager.notifyAppWidgetViewDataChanged(settings.widgetId, R.id.message_list);
  }

  void reload() {
    dirty = true;
  }

  void clearMarked() {
    resetSelectionView();
    invalidateData(false);
  }

  @Override
  public int getCount() {
    // Falls back to 0 when there is no cursor or counting it throws.
    int val = 0;
    if (cursor != null) {
      try {
        val = cursor.getCount();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return val;
  }

  @Override
  public RemoteViews getLoadingView() {
    return loadingView;
  }

  @Override
  public synchronized RemoteViews getViewAt(int position) {
    // A missing cursor or out-of-range position yields the loading placeholder.
    if (cursor == null || !cursor.moveToPosition(position))
      return loadingView;

    // The folder id is the last column of MailMessage.allColumns.
    final long folderId = cursor.getLong(MailMessage.allColumns.length - 1);
    final Folder2 folder = (Folder2)foldersById.get(folderId);
    final MailMessage m = new MailMessage(folder, cursor);
    // Each row starts from a copy of the template built in onCreate, so per-row changes do not
    // leak into other rows.
    final RemoteViews rv = itemView.clone();

    final Account a = (Account)folder.getAccount();
    rv.setInt(R.id.bottom_bar, "setBackgroundColor", a.color);

    rv.setTextViewText(R.id.subject, m.subject);

    CharSequence v;
    // Outgoing messages show their recipients with an italic prefix; incoming ones show the
    // sender.
    if (m.isOutgoing()) {
      v = m.getToText();
      if (v != null) {
        final String replyTo = app.getString(R.string.reply_to) + ": ";
        final SpannableString buf = new SpannableString(replyTo + v);
        buf.setSpan(new StyleSpan(Typeface.ITALIC), 0, replyTo.length(), 0);
        v = buf;
      }
    } else {
      v = m.getFromEmail();
    }
    rv.setTextViewText(R.id.from, v);

    // A size of 0 clears the text instead of showing a formatted zero.
    v = m.size == 0 ? null : AppUtils.formatShortSize(app, m.size);
    rv.setTextViewText(R.id.size, v);

    final int color = m.getFlagsValue();
    if (color == 0) {
      rv.setViewVisibility(R.id.color_stripe, View.GONE);
    } else {
      rv.setViewVisibility(R.id.color_stripe, View.VISIBLE);

      // 4x1 stripe whose alpha fades out from left to right
      final Bitmap b = Bitmap.createBitmap(4,1,Bitmap.Config.ARGB_8888);
      // The flag colour's alpha is spread over four pixels: with alpha 255, they get 255, 170, 85
      // and 0.
      final int alpha = (color>>24)&0xFF;
      final int rgb = color&0xFFFFFF;
      final int[] colors = new int[4];
      for (int i = 0; i < 4; ++i) {
        final int a2 = (3-i)*alpha/3;
        colors[i] = (a2<<24)|rgb;
      }
      b.setPixels(colors, 0, 4, 0, 0, 4, 1);
      rv.setBitmap(R.id.color_stripe, "setImageBitmap", b);
    }

    Bundle extras = MessageViewActivity.createArgs(m.rowId, null);
    Intent fillInIntent = new Intent().putExtras(extras);
    rv.setOnClickFillInIntent(R.id.open, fillInIntent);

    // The delete button's fill-in carries the negated row id under "messageId", unlike the open
    // button, which carries viewer arguments.
    if (!hideActions) {
      extras = new Bundle();
      extras.putLong("messageId", -m.rowId);
      fillInIntent = new Intent().putExtras(extras);
      rv.setOnClickFillInIntent(R.id.delete, fillInIntent);
    }

    Bitmap bm = m.drawIcon(app, null);
    rv.setImageViewBitmap(R.id.contact_photo, bm);

    final Drawable letter = thumbnailProvider.getIcon(m);
    if (letter != null) {
      bm = ((BitmapDrawable)letter).getBitmap();
      rv.setImageViewBitmap(R.id.starred_letter, bm);
      rv.setViewVisibility(R.id.starred_letter, View.VISIBLE);
    } else {
      rv.setViewVisibility(R.id.starred_letter, View.GONE);
    }

    rv.setTextViewText(R.id.summary, m.formatDateLine(" "));

    rv.setInt(R.id.open, "setBackgroundResource", m.isSeen() ? 0 : R.drawable.widget_item_bg_untouched);

    // The check icon and overlay mark rows whose id is in the current selection.
    final boolean isSelected = !selectedIds.isEmpty() && selectedIds.contains(m.rowId);
    rv.setImageViewResource(R.id.delete_icon, isSelected ? R.drawable.ic_check : R.drawable.ic_check_list_item);
    rv.setViewVisibility(R.id.item_overlay, isSelected ? View.VISIBLE : View.GONE);

    return rv;
  }

  @Override
  public int getViewTypeCount() {
  	return 1;
  }

  /**
   * Marked messages already flagged deleted are removed from the database; the rest get a flag
   * update. Both run in one transaction. Ids whose message can no longer be loaded are ignored.
   */
  void deleteMarked() {
    Collection<Message2> objectsToDelete = new ArrayList<Message2>();
    Collection<Message2> objectsToUnTouch = new ArrayList<Message2>();
    for (Iterator i = selectedIds.iterator(); i.hasNext();) {
      final Long id = (Long)i.next();
      final Message2 o = loadMessage(id.longValue());
      if (o != null) {
        if (o.isDeleted())
          objectsToDelete.add(o);
        else
          objectsToUnTouch.add(o);
      }
    }

    final SQLiteDatabase db = app.getDatabase();
    db.beginTransaction();
    try {
      if (!objectsToDelete.isEmpty()) {
        Message2.deleteFromDb(app.getDatabase(), objectsToDelete);
        Message2.sendFolderUpdates(app, objectsToDelete);
      }
      if (!objectsToUnTouch.isEmpty())
        updateMessages(app, objectsToUnTouch, 2, 2);

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    resetSelectionView();
    invalidateData(true);
  }

  /**
   * Sets a flag on every marked message that still loads, then clears the selection and re-queries
   * so flagged rows can drop out of the filtered list.
   */
  void hideMarked() {
    final Collection<Message2> objectsToFlag = new ArrayList<Message2>(selectedIds.size());
    for (Iterator i = selectedIds.iterator(); i.hasNext();) {
      final Long id = (Long)i.next();
      final Message2 o = loadMessage(id.longValue());
      if (o != null)
        objectsToFlag.add(o);
    }
    updateMessages(app, objectsToFlag, 64, 64);
    resetSelectionView();
    invalidateData(true);
  }

  /**
   * Toggles the id: when add reports it was already present, it is removed instead.
   */
  void onItemClicked(long id) {
    if (!selectedIds.add(Long.valueOf(id)))
      selectedIds.remove(Long.valueOf(id));

    updateSelectionCount();
    invalidateData(false);
  }

  /**
   * Reuses the given header views or creates new ones. Folders that are expandable and not idling
   * are listed as the account name, plus an italic folder name if it is not the inbox. If none
   * qualify, the line shows the cursor count and, when known, the oldest sync time of the synced
   * folders.
   */
  private RemoteViews buildHeaderText(RemoteViews rv) {
    if (rv == null)
      rv = new RemoteViews(app.getPackageName(), R.layout.widget_header);

    final SpannableStringBuilder s = new SpannableStringBuilder();

    if (app.config.dataOnSdCard && settings.isShowCount() && !locked) {
      final int iconPos = s.length();
      s.append('\u26d4');
      s.setSpan(new ForegroundColorSpan(0xff800000), iconPos, s.length(), 0);
      s.append(app.getText(R.string.external_storage_not_mounted));
    } else {
      for (Iterator i = settings.folders.iterator(); i.hasNext();) {
        final Folder2 folder = (Folder2)i.next();
        if (!folder.isExpandable() || folder.isIdling())
          continue;

        if (s.length() > 0)
          s.append(", ");
        final int iconPos = s.length();
        s.append('\u2707');
        s.setSpan(new ForegroundColorSpan(0xff004c66), iconPos, s.length(), 0);
        s.append(folder.getAccount().getName());

        if (!folder.isInbox()) {
          s.append('.');
          final int namePos = s.length();
          s.append(folder.getName());
          final int typefaceStart = namePos;
          final int typefaceEnd = s.length();
          s.setSpan(new StyleSpan(Typeface.ITALIC), typefaceStart, typefaceEnd, 0);
        }
      }
      if (s.length() == 0) {
        s.append('\u2709');
        s.setSpan(new ForegroundColorSpan(0xff004c66), 0, 1, 0);
        s.append(String.valueOf(getCount()));

        int syncTime = Integer.MAX_VALUE;
        // stays true only while every synced folder is awaiting a result
        boolean onlineSync = true;
        for (Iterator i = settings.folders.iterator(); i.hasNext();) {
          final Folder2 f = (Folder2)i.next();
          if (f.isSynced()) {
            final int fst = f.getLastSyncTime();
            syncTime = Math.min(syncTime, fst);
            if (!f.isIdling())
              onlineSync = false;
          }
        }
        // 0 and the untouched MAX_VALUE both mean no usable sync time; times are kept in seconds,
        // hence the multiplication by 1000.
        if (syncTime != 0 && syncTime != Integer.MAX_VALUE) {
          s.append("  \u2714");
          final int spanEnd = s.length();
          final int spanStart = spanEnd-1;
          s.setSpan(new ForegroundColorSpan(0xff008000), spanStart, spanEnd, 0);

          if (!onlineSync) {
            final CharSequence ts = app.formatDateRange(syncTime * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            s.append(ts);
          } else {
            s.append(app.getText(R.string.waiting_for_response));
          }
        }
      }
    }

    rv.setTextViewText(R.id.text, s);

    return rv;
  }

  private void updateSelectionCount() {
    final RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_header);
    final boolean empty = selectedIds.isEmpty();
    rv.setViewVisibility(R.id.selection_count_panel, empty ? View.GONE : View.VISIBLE);
    if (!empty)
      rv.setTextViewText(R.id.selection_count, String.valueOf(selectedIds.size()));
    appWidgetManager.partiallyUpdateAppWidget(settings.widgetId, rv);
  }

  @Override
  public long getItemId(int position) {
  	// Positions serve as ids, and hasStableIds returns false, since rows shift whenever the cursor
  	// is re-queried.
  	return position;
  }

  @Override
  public boolean hasStableIds() {
  	return false;
  }

  /**
   * Builds the reusable templates; hiding the delete button here makes every row copy from
   * getViewAt inherit it.
   */
  @Override
  public void onCreate() {
    final String packageName = app.getPackageName();

    loadingView = new RemoteViews(packageName, R.layout.list_item_loading);
    itemView = new RemoteViews(packageName, R.layout.widget_list_item);

    if (hideActions)
      itemView.setViewVisibility(R.id.delete, View.GONE);

    locked = app.isRefreshEnabled();
    app.addListener(this);
  }

  @Override
  public synchronized void onDataSetChanged() {
    // Clearing dirty before reloading means a later invalidateData(true) during the reload
    // schedules another full refresh.
    if (dirty) {
      dirty = false;
      final RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_header);
      reloadMessages(rv);
      buildHeaderText(rv);
      appWidgetManager.partiallyUpdateAppWidget(settings.widgetId, rv);
    }
  }

  /**
   * Undoes the registrations made in the constructor and onCreate, releases the cursor, and
   * cancels this widget's check-mail alarm and pending intent.
   */
  @Override
  public void onDestroy() {
    AppUtils.logDebug("WidgetAdapter.onDestroy id = " + settings.widgetId);
    app.widgetAdapters.remove(settings.widgetId);
    app.removeListener(this);
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }

    AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);

    PendingIntent pi = WidgetService.createCheckMailIntent(app, settings.widgetId, true);
    if (pi != null) {
      am.cancel(pi);
      pi.cancel();
    }
  }

  @Override
  public synchronized void onItemChanged(int type, Object o) {
    switch (type) {
      case 4:
        // Re-queries only when the removed object was one of this widget's folders.
        if (settings.folders.remove(o))
          invalidateData(true);
      break;

      case 21:
        invalidateData(true);
        break;

      case 22: {
        // The event object must be a Boolean; the header is redrawn only when both the storage
        // config and the count setting are on.
        locked = ((Boolean)o).booleanValue();
        if (app.config.dataOnSdCard && settings.isShowCount()) {
          RemoteViews rv = buildHeaderText(null);
          appWidgetManager.partiallyUpdateAppWidget(settings.widgetId, rv);
          if (locked)
            WidgetService.connectWidgetFolders(app, settings.widgetId);
        }
        break;
      }

      case 8:
      case 42:
      case 43:
      case 44:
      case 45:
        // These events only touch the header, and only for folders shown by this widget.
        if (settings.folders.contains(o)) {
          final RemoteViews rv = buildHeaderText(null);
          appWidgetManager.partiallyUpdateAppWidget(settings.widgetId, rv);
        }
        break;

      case 100:
      case 101:
        // List events carry their folder, so a re-query happens only for lists belonging to a
        // shown folder.
        if (settings.folders.contains(((ParentedList) o).folder))
          invalidateData(true);
      break;

      case 102:
        if (settings.folders.contains(((ListChangeListener.IdList)o).folder))
          invalidateData(true);
        break;
    }
  }
}
