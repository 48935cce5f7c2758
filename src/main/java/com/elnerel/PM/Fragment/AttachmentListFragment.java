/*
 * Shows a message's attachments either as a horizontal strip with a popup list or as a plain list,
 * and lets the user mark them and run actions on the marked ones. onCreate builds one entry per
 * attachment. Each entry gets a thumbnail right away or is queued for a background loader, which
 * posts row refreshes back to the main thread. Changes to the marks open, update or close a
 * command popup, and the actions it offers depend on how many marked attachments are downloaded.
 * Clicking an attachment opens it with a view intent, downloading it first through a task queued
 * on the message's account, and calendar files are turned into an insert-event intent. The
 * thumbnail loader is stopped in onPause and restarted in onResume, and the two share the pending
 * queue under the fragment's lock.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.ProfiMailApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import unnamed.AttachmentPopup;
import com.elnerel.PM.R;
import app.util.BackgroundTask;
import unnamed.DeleteMarkedTask;
import app.task.DownloadAttachmentsTask;
import unnamed.ICalParser;
import unnamed.IcalDateUtil;
import app.cert.ListItem;
import app.util.AppUtils;
import app.base.BaseApplication;
import app.actions.SaveAttachmentsAction;
import app.actions.ShareAction;
import unnamed.ScrollListener;
import app.base.Utils;
import unnamed.ThumbnailProvider;

/**
 * Works in two layouts. When the inflated view contains the attachment scroller, items are shown
 * in it and a popup list of them opens on demand. Otherwise the inherited list view shows them,
 * and the menu button only toggles the command popup.
 */
public class AttachmentListFragment extends MarkingEntryList<Attachment.AttachmentListItem> implements ScrollListener {
    /**
     * Message whose attachments are shown; download tasks are added to it and queued on its
     * account.
     */
    public MailMessage mailMessage;
    /**
     * Null in the compact layout and after onDestroyView; many methods branch on it to choose
     * between strip behaviour and list behaviour.
     */
    public HorizontalScroller scroller;
    public View scrollLeftButton;
    public View scrollRightButton;
    public View menuButton;

    /**
     * Full attachment list of the message; getAttachments takes a new selection from it on each
     * call.
     */
    public Message2.AttachmentList attachments;
    public ThumbnailProvider thumbnailProvider;
    /**
     * Non-null only between showAttachmentPopup and onPopupDismissed; onMenuClick uses it to tell
     * whether the popup is open.
     */
    public AttachmentPopup actionPopup;
    public TextView countView;
    /**
     * Chooses which layout onCreateView inflates.
     */
    public boolean compactLayout;
    /**
     * Passed as includeInline to getAttachments when onCreate builds the entries.
     */
    public boolean showAll;
    /**
     * Running background loader, or null; it is read and written under the fragment's lock.
     */
    public ThumbnailLoader thumbnailLoader;
    /**
     * Queue of items waiting for a generated thumbnail. It is null when there is no queue, the
     * loader sets it to null once drained, and it is guarded by the fragment's lock.
     */
    public LinkedList pendingThumbnails;

    public AttachmentListFragment() {
        super();
        // Installed before any command popup is created, so that closing the command popup also
        // closes the attachment popup or deselects the menu button.
        markingCallback = new PopupDismissHandler();
    }

    public AttachmentListFragment(MailMessage msg, boolean asSimpleList, boolean showAllAttachments) {
        this();
        // The message must be set before onCreate, because entries are only built there when
        // mailMessage is non-null.
        setMessage(msg, asSimpleList, showAllAttachments);
    }

    /**
     * Runs when the command popup closes. In strip layout it dismisses the attachment popup if one
     * is open; in list layout it clears the pressed state that showActionMenu gave the menu
     * button.
     */
    public class PopupDismissHandler extends MarkingCallback {
        @Override
        public void onCommandClosed() {
            super.onCommandClosed();
            if (scroller != null) {
                if (actionPopup != null) actionPopup.dismiss();
            } else {
                menuButton.setSelected(false);
            }
        }
    }

    /**
     * Click handler of the right navigation button; the left one below works the same way, and
     * both scroll by the scroller's page amount.
     */
    public final void scrollRight(View button) {
        scroller.pageScroll(View.FOCUS_RIGHT);
    }

    private void scrollLeft(View button) {
        scroller.pageScroll(View.FOCUS_LEFT);
    }

    /**
     * Only stores the values. Entries are built later in onCreate, so calling this after onCreate
     * does not change the list that is shown.
     */
    public void setMessage(MailMessage msg, boolean asSimpleList, boolean showAllAttachments) {
        mailMessage = msg;
        compactLayout = asSimpleList;
        showAll = showAllAttachments;
        attachments = msg.getAttachments();
    }

    /**
     * Creates the provider only once; ThumbnailLoader.onPreExecute makes the same check.
     */
    public void initThumbnailProvider(ProfiMailApp app) {
        if (thumbnailProvider==null)
            thumbnailProvider = new ThumbnailProvider(app);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
        // Returns no view when there is no container, so the fragment gets no view and
        // onViewCreated does not run for it.
        if (parent==null) {
            AppUtils.logWarning("View requested without a parent: " + this);
            return null;
        }
        // In the compact layout there is no attachment scroller, which switches every scroller
        // check in this class to list behaviour.
        int lid = compactLayout ? R.layout.attachment_list_compact : R.layout.attachment_list;
        return inf.inflate(lid, parent, false);
    }

    /**
     * Dismiss listener of the attachment popup. It clears the reference so the next menu click can
     * open a new popup. The command popup is closed only when nothing is marked, so marked items
     * keep their actions after the list closes.
     */
    public final void onPopupDismissed() {
        actionPopup = null;
        menuButton.setSelected(false);
        if (actionMode != null && markedItems.isEmpty())
            actionMode.dismiss2();
    }

    /**
     * Handled like a strip click once the popup is closed; the position is looked up in the
     * fragment's adapter, so the popup must list entries in the same order.
     */
    public final void onPopupItemClick(AdapterView av, View view, int position, long id) {
        actionPopup.dismiss();
        onEntryClick((Attachment.AttachmentListItem) getAdapter().getItem(position), view);
    }

    /**
     * Posted from onActivityResult with the chosen path; it saves the marked attachments to that
     * location.
     */
    public final void onPathSelected(String value) {
        runOnMarked(value);
    }

    /**
     * The scroller passes the child's index in the strip as position, which matches the entry
     * index.
     */
    public final void onStripItemClick(AdapterView parent, View view, int position, long id) {
        onEntryClick((Attachment.AttachmentListItem) getAdapter().getItem(position), view);
    }

    public final void showAttachmentPopup() {
        actionPopup = new AttachmentPopup(getActivity(), MarkingListView.class);
        // Reads the theme's popupListStyle; a resource id of 0 means the theme sets none, and the
        // popup then keeps its default style.
        final int[] tmp = new int[] {R.attr.popupListStyle};
        final TypedArray a = getActivity().getTheme().obtainStyledAttributes(tmp);
        int style = a.getResourceId(0, 0);
        a.recycle();
        if (style!=0)
            actionPopup.setStyle(style);
        actionPopup.setAnchorView(scroller);
        actionPopup.setViewFactory(createAdapter());
        // The width is capped by both the popup maximum and the strip's own width; for example, a
        // 400 px maximum and a 320 px strip give 320.
        int maxWidth = Math.min(getResources().getDimensionPixelSize(R.dimen.popupMaxWidth), scroller.getWidth());
        actionPopup.setMaxWidth(maxWidth);
        actionPopup.setOnDismissListener(this::onPopupDismissed);

        actionPopup.setVerticalOffset((int) getResources().getDimension(R.dimen.popupVerticalOffset));

        AdapterView.OnItemClickListener listener = this::onPopupItemClick;

        actionPopup.create();
        actionPopup.getListView().setOnItemClickListener(listener);
        ListView list = actionPopup.getListView();
        list.setTag(this);
        list.setVerticalFadingEdgeEnabled(true);
        actionPopup.setItemLongClickListener(longClickListener);
        // Shown as pressed while the popup is open; onPopupDismissed clears it.
        menuButton.setSelected(true);
        final PopupWindow popupWindow = actionPopup.getPopupWindow();
        // forwards touches that start outside the popup to the action mode bar
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            // Set by a down event outside the popup and cleared by the matching up event, so every
            // event of that gesture is forwarded and not only the first one.
            public boolean drag;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Without a command popup there is nothing to forward to, and returning false lets
                // the popup handle the touch as usual.
                if (actionMode==null)
                    return false;
                int action = event.getAction();
                if (drag) {
                    if (action==MotionEvent.ACTION_UP) {
                        drag = false;
                    }
                } else {
                    // Only a new gesture can start forwarding, so a move that begins inside the
                    // popup stays with it.
                    if (action != MotionEvent.ACTION_DOWN)
                        return false;

                    int x = (int)event.getX(), y = (int)event.getY();

                    // Event coordinates are relative to the popup, so negative values or values at
                    // or beyond its size mean the touch started outside it.
                    if (x < 0 || y < 0 || x >= popupWindow.getWidth() || y >= popupWindow.getHeight()) {
                        drag = true;
                    } else {
                        return false;
                    }
                }

                // Offset from the command popup's parent view to the touched view in screen
                // coordinates; for example, a view at (100, 500) and a parent at (0, 40) give an
                // offset of (100, 460).
                View parent = actionMode.getParentView();
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int vx = loc[0];
                int vy = loc[1];
                parent.getLocationOnScreen(loc);
                int px = vx - loc[0];
                int py = vy - loc[1];

                int x = px + (int) event.getX();
                int y = py + (int) event.getY();

                // A down event that also falls outside the command popup's parent is not
                // forwarded.
                if (action==MotionEvent.ACTION_DOWN && (x < 0 || y < 0 || x >= parent.getWidth() || y >= parent.getHeight())) {
                    return false;
                }

                // A shifted copy is dispatched and then recycled, so the original event stays
                // unchanged; returning true consumes the event so the popup does not react to it.
                MotionEvent ev = MotionEvent.obtain(event);
                ev.offsetLocation(px, py);
                parent.dispatchTouchEvent(ev);
                ev.recycle();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The command popup is closed and view references are dropped, so later callbacks see a
        // null scroller and do not touch views of a destroyed layout.
        finishActionMode();
        scroller = null;
        scrollLeftButton = scrollRightButton = null;
        menuButton = null;
        actionPopup = null;
    }

    /**
     * Needs a created view, because it reads getView and both navigation buttons.
     */
    public final void hideNavButtons() {
        scrollLeftButton.setVisibility(View.GONE);
        scrollRightButton.setVisibility(View.GONE);
        View v = getView();
        v.findViewById(R.id.navDivider1).setVisibility(View.GONE);
        v.findViewById(R.id.navDivider2).setVisibility(View.GONE);
    }

    @Override
    public void onContentLaidOut() {
        // Called after each scroller layout. Once the content fits within the visible width the
        // buttons are hidden, and the visibility check keeps this from running again.
        if (scroller.getContentWidth() <= scroller.getWidth() && scrollLeftButton.getVisibility()==View.VISIBLE)
            hideNavButtons();
    }

    @Override
    public void onScrollPositionChanged(int newPos, int oldPos) {
        // Updates only when the position crosses into or out of 0; for example, 0 to 40 enables
        // the left button, while 40 to 80 changes nothing.
        if ((newPos==0)!=(oldPos==0))
            scrollLeftButton.setEnabled(newPos > 0);
        // max is content width minus visible width, for example 900 - 300 = 600; the right button
        // is disabled once the position reaches it.
        int max = scroller.getMaxScrollPos();
        if ((newPos==max)!=(oldPos==max))
            scrollRightButton.setEnabled(newPos < max);
    }

    /**
     * In strip layout the first click opens the popup list and, if needed, the command popup; a
     * click while the popup is open closes the command popup, whose handler then closes the popup
     * as well. In list layout the button only toggles the command popup.
     */
    public final void onMenuClick(View button) {
        if (scroller!=null) {
            if (actionPopup==null) {
                showAttachmentPopup();
                // The command popup may already be open from items marked on the strip.
                if (actionMode==null)
                    showActionMenu();
            } else if (actionMode!=null) {
                actionMode.dismiss2();
            }
        } else {
            if (actionMode==null)
                showActionMenu();
            else
                actionMode.dismiss2();
        }
    }

    /**
     * Searches the market app for a viewer of the extension; for example, "pdf" becomes the search
     * term "pdf+viewer". Any failure to start the intent is reported as a toast.
     */
    public final void openInMarket(String ext, DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + ext + "+viewer"));
        try {
            startActivity(i);
        } catch (Exception e) {
            app.showToast("Google Play can't be opened. Do you have Google apps on device?");
        }
    }

    /**
     * Result of SaveAttachmentsAction. A non-null text is shown as is and the marks stay. Null
     * shows the done text and ends marking.
     */
    public final void onActionResult(String result) {
        ProfiMailApp app = this.app;
        if (result != null) {
            app.showToast(result);
        } else {
            app.showToastTextResource(R.string.operationDone);
            finishActionMode();
        }
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (countView!=null)
            countView.setText(String.valueOf(entries.size()));
        final AttachmentPopup actionPopup = this.actionPopup;
        if (actionPopup!=null) {
            BaseAdapter adapter = (BaseAdapter) actionPopup.getListView().getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshRow(ListItem item) {
        if (scroller!=null) {
            int pos = entries.indexOf(item);
            // An item that is no longer in entries gives -1 and is skipped.
            if (pos>=0)
                scroller.bindItem(pos, (Attachment.AttachmentListItem) item);
            final AttachmentPopup actionPopup = this.actionPopup;
            if (actionPopup!=null) {
                BaseAdapter adapter = (BaseAdapter) actionPopup.getListView().getAdapter();
                adapter.notifyDataSetChanged();
            }
        } else
            super.refreshRow(item);
    }

    @Override
    public void onEntryClick(Attachment.AttachmentListItem item, View view) {
        Attachment a = item.getValue();
        if (a.isDownloaded()) {
            openAttachmentFile(a);
        } else {
            Attachment.AttachmentList sel = new Attachment.AttachmentList();
            sel.add(a);
            DownloadAttachmentsTask.AttachmentTaskListener callback = new OpenAttachmentCallback(this);
            DownloadAttachmentsTask task = new DownloadAttachmentsTask(app, mailMessage, callback, sel);
            // The task is added to the message before it is queued on the account, in the same
            // order as in download().
            mailMessage.add(task);
            mailMessage.getAccount().enqueue(task);
        }
    }

    @Override
    public void onEntryTap(Attachment.AttachmentListItem item, View view) {
        if (!item.isMarked()) {
            item.setMarked(true);
            markedItems.add(item);
            refreshList();
            refreshRow(item);
        }
        super.onEntryTap(item, view);
    }

    @Override
    public void onMarkChanged(Attachment.AttachmentListItem item, boolean checked) {
        if (item.isMarked()!=checked) {
            item.setMarked(checked);
            if (checked)
                markedItems.add(item);
            else
                markedItems.remove(item);
            refreshList();
        }
    }

    @Override
    public void refreshList() {
        boolean empty = markedItems.isEmpty();
        CommandModePopup am = actionMode;
        if (empty) {
            if (am!=null)
                am.dismiss2();
            return;
        } else {
            if (am==null) {
                showActionMenu();
            } else {
                ActionItemBar.ItemList menu = buildActionMenu();
                am.setItems(menu);
            }
        }
        // actionMode is non-null here, because showActionMenu has just set it if it was missing.
        TextView tv = actionMode.getCustomView().findViewById(R.id.markedCount);
        tv.setText(markedItems.isEmpty() ? null : String.valueOf(markedItems.size()));
    }

    /**
     * Background task that drains pendingThumbnails, creating each bitmap off the main thread and
     * posting the row refresh back to it.
     */
    public class ThumbnailLoader extends BackgroundTask {
        public ThumbnailLoader() {
            super("Attachment thumbnail loader");
        }

        @Override
        public void doInBackground2() {
            // Runs until the task is cancelled or the queue is empty; cancel(false) from onPause
            // is only checked between items.
            while (!isCancelled()) {
                Attachment.AttachmentListItem item;
                // Polling and clearing use the same lock as loadThumbnail and
                // startThumbnailLoader. So an item added after the queue was found empty starts a
                // new loader instead of being left in a queue nobody reads.
                synchronized (AttachmentListFragment.this) {
                    item = (Attachment.AttachmentListItem) pendingThumbnails.poll();
                    if (item == null) {
                        // Both are cleared, so the next loadThumbnail creates a new queue and
                        // startThumbnailLoader sees no running loader.
                        pendingThumbnails = null;
                        thumbnailLoader = null;
                        break;
                    }
                }
                Attachment a = item.getValue();
                final Bitmap img = thumbnailProvider.getBitmap(item, null);
                if (img!=null) {
                    // The bitmap is saved only for attachments whose rowId is non-zero; the others
                    // only get the drawable on the item.
                    if (a.rowId!=0)
                        a.saveThumbnail(img);
                    item.setThumbnail(new BitmapDrawable(getResources(), img));
                    // refreshRow touches views, so it is posted to the main handler.
                    BaseApplication.mainHandler.post(() -> notifyThumbnailReady(item));
                }
                if (img==null)
                    AppUtils.logWarning("Failed to create thumbnail for attachment " + a.toString());
            }
        }

        public final void notifyThumbnailReady(final Attachment.AttachmentListItem item) {
            refreshRow(item);
        }

        @Override
        public void onPreExecute() {
            if (thumbnailProvider==null) {
                thumbnailProvider = new ThumbnailProvider(app);
            }
        }

        @Override
        public void onPostExecute() {
        }
    }

    /**
     * Starts a loader only when items are queued and none is running; it also runs from onResume
     * to pick up items left after a pause.
     */
    public final synchronized void startThumbnailLoader() {
        if (pendingThumbnails!=null && thumbnailLoader==null) {
            thumbnailLoader = new ThumbnailLoader();
            thumbnailLoader.execute2();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends marking when the fragment stops, so the command popup does not stay open while the
        // screen is not visible.
        finishActionMode();
    }

    /**
     * Debug action. Each marked attachment is reset to not downloaded and its thumbnail reloaded,
     * which then falls back to the provider's drawable for its file name and type.
     */
    public final void clearContent() {
        for (Object o : markedItems) {
            Attachment.AttachmentListItem item = (Attachment.AttachmentListItem) o;
            item.getValue().resetToNotDownloaded();
            loadThumbnail(item);
        }
    }

    /**
     * Debug action. Stored thumbnails are removed, so loadThumbnail queues downloaded images for
     * new ones.
     */
    public final void clearThumbnails() {
        for (Object o : markedItems) {
            Attachment.AttachmentListItem item = (Attachment.AttachmentListItem) o;
            item.getValue().clearThumbnail();
            loadThumbnail(item);
        }
    }

    public final void downloadMarked() {
        download(markedItems);
    }

    /**
     * Refreshes the row of the entry that matches the object; objects not found in the list are
     * ignored.
     */
    public void onObjectChanged(Object o) {
        Attachment.AttachmentListItem item = (Attachment.AttachmentListItem) findEntry(o);
        if (item!=null)
            refreshRow(item);
    }

    /**
     * Queues one task for all given items that are not yet downloaded. For example, three items
     * with one already downloaded give a task for two. Nothing happens if every item is
     * downloaded.
     */
    public final void download(Collection col) {
        // Only one task per message at a time; a request made while one runs is dropped with a
        // warning, not queued.
        if (mailMessage.getTask()!=null) {
            AppUtils.logWarning("Can't download, already doing: " + mailMessage.getTask().getName());
            return;
        }
        Attachment.AttachmentList sel = new Attachment.AttachmentList();

        Iterator it = col.iterator();
        while (it.hasNext()) {
            Attachment.AttachmentListItem item = (Attachment.AttachmentListItem) it.next();
            Attachment a = item.getValue();
            if (!a.isDownloaded())
                sel.add(a);
        }
        if (!sel.isEmpty()) {
            DownloadAttachmentsTask.AttachmentTaskListener callback = new AttachmentCallback();
            DownloadAttachmentsTask task = new DownloadAttachmentsTask(app, mailMessage, callback, sel);
            mailMessage.add(task);
            mailMessage.getAccount().enqueue(task);
        }
    }

    public final void downloadAll() {
        download(entries);
    }

    /**
     * Download listener that refreshes rows and thumbnails as each attachment arrives.
     */
    public class AttachmentCallback implements DownloadAttachmentsTask.AttachmentTaskListener {
        @Override
        public void onDone() {
        }

        @Override
        public void onItemChanged(int type, Object param) {
            // Type 15 carries either a changed attachment or the message itself. An attachment of
            // another message is ignored. A change of this message rebuilds the command items,
            // because the downloaded count decides which actions are offered.
            if (type==15) {
                if (param instanceof Attachment) {
                    Attachment a = (Attachment)param;
                    if (a.getMessage()==mailMessage) notifyDataChanged();
                } else if (param==mailMessage) {
                    refreshActionMenuItems();
                }
            }
        }

        @Override
        public void onAttachment(Attachment a) {
            // The arrived attachment's row is refreshed, and its thumbnail is reloaded so a
            // downloaded image can replace its type drawable.
            Attachment.AttachmentListItem item = (Attachment.AttachmentListItem) findEntry(a);
            if (item!=null) {
                refreshRow(item);
                loadThumbnail(item);
            }
        }
    }

    /**
     * Fields taken from the first VEVENT of an iCalendar text; addToCalendar turns them into an
     * insert-event intent, and valid stays false when no VEVENT is found.
     */
    public static class CalendarEvent {
        public boolean valid;
        public String summary;
        public String location;
        public boolean allDay;
        public long startTime;
        public String startTimezone;
        public long endTime;
        public String endTimezone;
        public String organizer;
        public String uid;
        public String description;
        public final ICalParser.Component icalComponent;

        /**
         * Only turns the two-character escape backslash-n into a newline; other escapes are kept
         * as written.
         */
        public static String unescapeText(String txt) {
            return txt!=null ? txt.replace("\\n", "\n") : txt;
        }

        public CalendarEvent(String rawData) throws ICalParser.ParseException {
            icalComponent = ICalParser.parse(rawData);
            // A calendar without sub-components leaves every field unset and valid false.
            if (icalComponent.components==null)
                return;
            // only the first VEVENT is used
            for (Object o : icalComponent.components) {
                ICalParser.Component comp = (ICalParser.Component) o;
                if (comp.name.equals("VEVENT")) {
                    summary = comp.getProperty("SUMMARY");
                    location = comp.getProperty("LOCATION");
                    description = unescapeText(comp.getProperty("DESCRIPTION"));
                    uid = comp.getProperty("UID");

                    IcalDateUtil.DateValue v = IcalDateUtil.parseDate(comp.getPropertyParams("DTSTART"), icalComponent);
                    if (v!=null) {
                        startTime = v.millis;
                        startTimezone = v.timezone;
                        allDay = v.allDay;
                    }

                    v = IcalDateUtil.parseDate(comp.getPropertyParams("DTEND"), icalComponent);
                    if (v!=null) {
                        endTime = v.millis;
                        endTimezone = v.timezone;
                        // An all-day end is moved back one minute; for example, an end at midnight
                        // starting the 3rd becomes 23:59 on the 2nd, so the event does not reach
                        // into the next day.
                        if (v.allDay)
                            endTime -= 1000 * 60;
                    } else if (startTime!=0) {
                        Long duration = IcalDateUtil.parseDuration(comp.getProperty("DURATION"));
                        if (duration!=null) {
                            endTime = startTime + duration;
                            endTimezone = startTimezone;
                            if (allDay)
                                endTime -= 1000 * 60;
                        }
                    }

                    // The whole value is lowercased before the prefix check, so the prefix matches
                    // in any case and the address that is kept is lowercase too; values without
                    // the mailto prefix are dropped.
                    String s = comp.getProperty("ORGANIZER");
                    if (s!=null) {
                        s = s.toLowerCase();
                        String MAILTO = "mailto:";
                        if (s.startsWith(MAILTO)) {
                            organizer = s.substring(MAILTO.length()).trim();
                        }
                    }

                    // This vendor flag can turn allDay on but never off, and since it is applied
                    // after the end time is worked out, it does not cause the one-minute
                    // adjustment.
                    allDay |= "TRUE".equalsIgnoreCase(comp.getProperty("X-MICROSOFT-CDO-ALLDAYEVENT"));
                    valid = true;
                    // Any later VEVENTs are ignored.
                    break;
                }
            }
        }

        /**
         * Turns the given intent into an insert into the calendar provider's events and adds only
         * the fields that were set; a start or end of 0 counts as missing.
         */
        public void addToCalendar(Intent intent) {
            intent.setAction(Intent.ACTION_INSERT);
            intent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.cursor.item/event");
            if (summary != null)
                intent.putExtra(CalendarContract.Events.TITLE, summary);
            if (location != null)
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            if (description != null)
                intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            if (uid != null)
                intent.putExtra("uid2445", uid);

            if (startTime != 0)
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
            if (startTimezone != null)
                intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, startTimezone);
            if (endTime != 0)
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            if (endTimezone != null)
                intent.putExtra(CalendarContract.Events.EVENT_END_TIMEZONE, endTimezone);

            if (allDay)
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

            if (organizer != null)
                intent.putExtra(CalendarContract.Events.ORGANIZER, organizer);
        }

        public static boolean isValid(CalendarEvent ev) {
            return ev.valid;
        }
    }

    /**
     * Reads the attachment text through the content resolver; if it holds an event, the view
     * intent is rewritten into an insert, otherwise it stays as it was. The stream is closed even
     * when parsing fails, and a parse error is rethrown as IOException.
     */
    public final void openCalendarEvent(Uri uri, Intent intent) throws IOException {
        ContentResolver cs = app.getContentResolver();
        InputStream inputStream = cs.openInputStream(uri);
        CalendarEvent ev;
        try {
            ev = new CalendarEvent(Utils.readString(inputStream));
        } catch (ICalParser.ParseException e) {
            throw new IOException(e);
        } finally {
            inputStream.close();
        }
        if (CalendarEvent.isValid(ev))
            ev.addToCalendar(intent);
        else
            AppUtils.logError("No event found in iCalendar file");
    }

    /**
     * Ends marking, then starts a view intent for the attachment's URI with read permission
     * granted; an activity that is gone means nothing is opened.
     */
    public final void openAttachmentFile(Attachment a) {
        finishActionMode();
        Activity destActivity = getActivity();
        if (destActivity==null)
            return;
        Uri uri = a.getUri();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String type = a.getMimeType();
        String mimeType = type==null ? "application/*" : type;
        String ext = Utils.getFileExtension(a.fileName);
        // Setting the class makes the intent explicit, so .eml files always open in
        // EmlViewActivity whatever other apps are installed.
        if ("eml".equals(ext))
            intent.setClass(app, EmlViewActivity.class);
        intent.setDataAndType(uri, mimeType);
        try {
            // Compared with the raw type, so an attachment without a MIME type is never handled as
            // a calendar file.
            if ("text/calendar".equals(type)) {
                openCalendarEvent(uri, intent);
            }
            destActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (ext==null)
                app.showToastResource(R.string.cantOpenFile);
            else {
                AlertDialog.Builder b = new AlertDialog.Builder(destActivity);
                b.setTitle(getContext().getString(R.string.noViewerForExtension, ext));
                b.setIcon(R.drawable.dialog_icon);
                b.setMessage(R.string.searchViewerPrompt);
                b.setPositiveButton(R.string.searchMarket, (dialog, which) -> openInMarket(ext, dialog, which));
                b.setNegativeButton(R.string.cancel, null);
                b.show();
            }
        } catch (Exception e) {
            app.showToastShort("Can't open attachment: " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startThumbnailLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader is stopped and dropped, but pendingThumbnails is kept, so
        // startThumbnailLoader in onResume continues with the remaining items.
        synchronized (this) {
            if (thumbnailLoader!=null) {
                thumbnailLoader.cancel(false);
                thumbnailLoader = null;
            }
        }
    }

    /**
     * A downloaded image uses its stored thumbnail or is queued for background creation; anything
     * else gets the provider's drawable for its file name and MIME type at once.
     */
    public final void loadThumbnail(Attachment.AttachmentListItem item) {
        Attachment a = item.getValue();
        if (a.isImage() && a.isDownloaded()) {
            Bitmap b = a.loadThumbnail();
            if (b!=null) {
                item.setThumbnail(new BitmapDrawable(getResources(), b));
                return;
            }
            // thumbnail is created in background
            synchronized (this) {
                // The queue is created when needed and the loader is started under the same lock
                // the loader polls with, so either the running loader sees the new item or a new
                // loader is started.
                LinkedList list = pendingThumbnails;
                if (list==null) {
                    list = new LinkedList<>();
                    pendingThumbnails = list;
                }
                list.add(item);
                startThumbnailLoader();
            }
            return;
        }
        item.setThumbnail(thumbnailProvider.getDrawable(a.fileName, a.getMimeType()));
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        scroller = v.findViewById(R.id.attachmentScroller);
        super.onViewCreated(v, savedInstanceState);
        countView = v.findViewById(R.id.attachmentCount);
        countView.setText(String.valueOf(entries.size()));
        menuButton = v.findViewById(R.id.attachmentMenuButton);
        // Layouts without a scroller use the list view (listView) instead.
        if (scroller!=null) {
            scroller.setOnItemClickListener(this::onStripItemClick);
            scroller.setOnItemLongClickListener(longClickListener);
            scroller.setAdapter(getAdapter());
            scroller.scrollListener = this;

            scrollLeftButton = v.findViewById(R.id.scrollLeftButton);
            scrollRightButton = v.findViewById(R.id.scrollRightButton);
            // With one item or none the strip never needs to scroll, so the buttons are hidden at
            // once; otherwise the left one starts disabled, because the strip starts at position
            // 0.
            if (entries.size() <= 1) {
                hideNavButtons();
            } else {
                scrollLeftButton.setEnabled(false);
                scrollLeftButton.setOnClickListener(this::scrollLeft);
                scrollRightButton.setOnClickListener(this::scrollRight);
                // Skips the state-change animation, so the disabled look shows at once without a
                // fade.
                scrollLeftButton.jumpDrawablesToCurrentState();
                scrollRightButton.jumpDrawablesToCurrentState();
            }
        }
        menuButton.setOnClickListener(this::onMenuClick);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
    }

    /**
     * Each view is scrolled only if it is present.
     */
    public void scrollToEnd() {
        if (scroller!=null) {
            scroller.fullScroll(View.FOCUS_RIGHT);
        }
        if (listView!=null) {
            listView.smoothScrollToPosition(entries.size() - 1);
        }
    }

    /**
     * Creates the command popup with the current action items. The menu button is marked pressed
     * here only in list layout, because in strip layout showAttachmentPopup does it. With nothing
     * marked the count label is cleared.
     */
    public final void showActionMenu() {
        Activity activity = getActivity();
        ActionItemBar.ItemList tempMenu = buildActionMenu();
        actionMode = new CommandModePopup(activity, tempMenu, markingCallback);
        actionMode.setCustomViewLayout(R.layout.marking_action_bar);
        if (scroller==null)
            menuButton.setSelected(true);
        if (markedItems.isEmpty())
            ((TextView) actionMode.getCustomView().findViewById(R.id.markedCount)).setText(null);
    }

    /**
     * Mark-all is offered unless everything is marked. Share and delete come when every marked
     * attachment is downloaded, otherwise download. Debug items come in debug builds when at least
     * one is downloaded. For example, 3 of 5 marked with 2 downloaded gives mark-all and download.
     */
    public ActionItemBar.ItemList buildActionMenu() {
        int nMarked = markedItems.size();
        ActionItemBar.ItemList tempMenu = new ActionItemBar.ItemList();

        if (nMarked!=entries.size()) {
            tempMenu.add(new ActionItemBar.RunnableItem(R.string.markAll, R.drawable.ic_mark_all) {
                @Override
                public void run() {
                    rebuildMarkedItems();
                }
            });
        }
        int nReady = 0;
        for (Object markedItem : markedItems) {
            if (((Attachment.AttachmentListItem) markedItem).getValue().isDownloaded())
                nReady++;
        }

        if (nMarked > 0) {
            if (nReady==nMarked) {
                tempMenu.add(new ActionItemBar.RunnableItem(R.string.share, R.drawable.ic_share) {
                    @Override
                    public void run() {
                        shareMarked();
                    }
                });
                tempMenu.add(new ActionItemBar.RunnableItem(R.string.delete, R.drawable.ic_delete) {
                    @Override
                    public void run() {
                        new DeleteMarkedTask(getActivity(), markedItems).run();
                    }
                });
            } else {
                tempMenu.add(new ActionItemBar.RunnableItem(R.string.download, R.drawable.ic_download) {
                    @Override
                    public void run() {
                        downloadMarked();
                    }
                });
            }
            if (app.isDebugBuild() && nReady > 0)
                tempMenu.add(new ActionItemBar.SubmenuItem("Debug", R.drawable.ic_debug) {
                    @Override
                    public ActionItemBar.ItemList getSubmenu() {
                        return new ActionItemBar.ItemList(new ActionItemBar.BarItem[] {
                                new ActionItemBar.RunnableItem("Remove content", 0, 1) {
                                    @Override
                                    public void run() {
                                        clearContent();
                                        // Rebuilt afterwards because the downloaded state just
                                        // changed, which decides between share and download.
                                        refreshActionMenuItems();
                                    }
                                },
                                new ActionItemBar.RunnableItem("Remove thumbnail", 0, 2) {
                                    @Override
                                    public void run() {
                                        clearThumbnails();
                                        refreshActionMenuItems();
                                    }
                                },
                        });
                    }
                });
        }
        return tempMenu;
    }

    /**
     * Rebuilds the command items from the current marks and refreshes the list; used when
     * downloaded state changes.
     */
    public final void refreshActionMenuItems() {
        CommandModePopup am = actionMode;
        if (am!=null)
            am.setItems(buildActionMenu());
        notifyDataChanged();
    }

    /**
     * Copies the marked attachments into an array in mark order and runs the save action for the
     * given target; its result text goes to onActionResult.
     */
    public final void runOnMarked(final String action) {
        final Attachment[] attachments = new Attachment[markedItems.size()];
        for (int i = 0; i < attachments.length; i++)
            attachments[i] = ((Attachment.AttachmentListItem)markedItems.get(i)).getValue();
        SaveAttachmentsAction t = new SaveAttachmentsAction(this, result -> onActionResult(result), attachments, action);
        t.run();
    }

    public final void shareMarked() {
        new ShareAction(getActivity(), markedItems).run();
    }

    /**
     * Used both to build entries and by hasChanged to compare against them, so both must pass the
     * same flag for the comparison to mean anything.
     */
    public Attachment.AttachmentList getAttachments(boolean includeInline) {
        return attachments.select(true, includeInline);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initThumbnailProvider(app);
        if (mailMessage!=null) {
            for (Object a: getAttachments(showAll)) {
                addAttachment((Attachment) a);
            }
            if (app.isDataAllowed())
                downloadAll();
        }
    }

    /**
     * The thumbnail is set or queued before the item is added to entries.
     */
    public void addAttachment(Attachment a) {
        a.verifyFile();
        Attachment.AttachmentListItem item = a.new AttachmentListItem();
        loadThumbnail(item);
        entries.add(item);
    }

    @Override
    protected int getChoiceMode() {
        return 1;
    }

    @Override
    protected int getItemTypeCount() {
        return 1;
    }

    /**
     * True when the current selection differs from entries in size or in the attachment at any
     * position, compared by identity; for example, the same attachments in a new order count as
     * changed.
     */
    public boolean hasChanged(boolean includeInline) {
        Attachment.AttachmentList newA = getAttachments(includeInline);
        if (newA.size()!=entries.size())
            return true;
        for (int i=0;i<newA.size();i++) {
            Attachment oldAttachment = (Attachment) newA.get(i);
            if (oldAttachment!=((Attachment.AttachmentListItem) entries.get(i)).getValue())
                return true;
        }
        return false;
    }

    @Override
    public void onEvent(int type, Object param) {
        if (type==15) {
            if (param instanceof Attachment)
                onObjectChanged(param);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode==Activity.RESULT_OK) {
            switch (reqCode) {
                case 1:
                    // With no marks there is nothing to save, for example when the fragment was
                    // recreated while the picker was open.
                    if (markedItems.isEmpty()) {
                        Utils.logInfo("Attachment list: nothing marked, probably fragment was recreated");
                        return;
                    }
                    final String path = data.getData().getPath();
                    Utils.grantAccess(app, path);
                    BaseApplication.mainHandler.post(() -> onPathSelected(path));
                    break;
            }
        }
    }

    /**
     * Horizontal strip that builds one child view per adapter item inside its single LinearLayout
     * child and maps clicks back to item positions.
     */
    public static class HorizontalScroller extends HorizontalScrollView {
        public ListAdapter adapter;
        public ScrollListener scrollListener;
        public AdapterView.OnItemClickListener itemClickListener;
        public AdapterView.OnItemLongClickListener itemLongClickListener;
        public final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is the clicked child's index in the strip, so child order must
                    // match adapter order; the AdapterView argument passed on is null.
                    int pos = ((LinearLayout) getChildAt(0)).indexOfChild(view);
                    itemClickListener.onItemClick(null, view, pos, pos);
                }
            }
        };
        public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemLongClickListener != null) {
                    int pos = ((LinearLayout) getChildAt(0)).indexOfChild(view);
                    itemLongClickListener.onItemLongClick(null, view, pos, pos);
                }
                // Long clicks are always consumed, even when no listener is set.
                return true;
            }
        };
        public final DataSetObserver dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // When the count is unchanged, each child is rebound to the item its view holder
                // already holds; a different count rebuilds all children.
                ViewGroup strip = (LinearLayout) getChildAt(0);
                if (strip.getChildCount() == adapter.getCount()) {
                    // same item count: rebind existing views
                    int i = strip.getChildCount();
                    while (--i >= 0) {
                        ListItem.ViewHolder holder = (ListItem.ViewHolder) strip.getChildAt(i).getTag();
                        holder.bind((Attachment.AttachmentListItem) holder.item);
                    }
                    return;
                }
                rebuildViews();
            }

            @Override
            public void onInvalidated() {
                ((LinearLayout) getChildAt(0)).removeAllViews();
            }
        };

        public HorizontalScroller(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * pos must be a valid child index; refreshRow only passes an index it found in entries.
         */
        public void bindItem(int pos, Attachment.AttachmentListItem item) {
            ((ListItem.ViewHolder) ((LinearLayout) getChildAt(0)).getChildAt(pos).getTag()).bind(item);
        }

        /**
         * Creates every item view anew, without reusing old ones, and wires each to the strip's
         * click handlers; removing the views inside layout avoids an extra layout request before
         * the adds.
         */
        public final void rebuildViews() {
            if (adapter != null) {
                ViewGroup strip = (LinearLayout) getChildAt(0);
                strip.removeAllViewsInLayout();
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    View view = adapter.getView(i, null, strip);
                    strip.addView(view);
                    view.setBackgroundResource(R.drawable.strip_item_background);
                    view.setOnClickListener(clickListener);
                    view.setOnLongClickListener(longClickListener);
                }
            }
        }

        public int getContentWidth() {
            return ((LinearLayout) getChildAt(0)).getWidth();
        }

        /**
         * Negative when the content is narrower than the view.
         */
        public int getMaxScrollPos() {
            return getContentWidth() - getWidth();
        }

        /**
         * Reports every layout, so the fragment can hide the navigation buttons once the content
         * width is known.
         */
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            ScrollListener listener = scrollListener;
            if (listener != null) {
                listener.onContentLaidOut();
            }
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // The listener gets only the horizontal positions.
            scrollListener.onScrollPositionChanged(l, oldl);
        }

        // scrolls by two thirds of the visible width
        @Override
        public boolean pageScroll(int direction) {
            // For example, a strip 300 px wide gives 600 / 3 = 200 px per page.
            int dx = (getWidth() << 1) / 3;
            smoothScrollBy(direction == View.FOCUS_LEFT ? -dx : dx, 0);
            return true;
        }

        /**
         * Registers the observer so that data changes rebind or rebuild the children, then builds
         * the views once.
         */
        public void setAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(dataObserver);
            rebuildViews();
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
            itemLongClickListener = listener;
        }
    }
}
