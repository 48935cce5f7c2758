/*
 * Shows the messages of one folder, several folders, an account, a full-text search or one
 * conversation as a threaded list, with an optional animated preview pane, a marking command bar
 * and a search bar. Background MessageSyncer subclasses read the SQLite messages table through
 * folderFilter, which onCreate and the folder picker build from selectedFolders, optionally link
 * reply threads, and then swap the result into entries, restore the active message and prune stale
 * marks. The syncer field records at most one running syncer: each registers itself when
 * constructed, so startSync stops a running one or flags it to restart before making another. App
 * events arrive in onItemChanged, which redraws rows in place or starts a new sync, and list walks
 * on both threads share the fragment's monitor. onCreate must settle listMode and selectedFolders
 * before anything reads them, onStart starts the first load and onStop stops it.
 */
package com.elnerel.PM.Fragment;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountsFolder;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.DbObject;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.FolderList;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.CoreObjects.PendingAction;
import com.elnerel.PM.CoreObjects.TreeList;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.ProfiMailApp;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import app.actionbar.ToolbarPopup;
import app.actions.MessageHeadersAction;
import app.actions.MoveMessagesAction;
import app.task.BodyDownloadTask;
import app.task.UploadTask;
import app.cert.ListItem;
import com.elnerel.PM.R;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.QuoteUtils;
import app.util.SenderIconProvider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Property;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public final class MessageListFragment extends MarkingEntryList<MessageEntry> implements MessageList {
    /**
     * Title resource of the SelectableAction chosen last; SelectionMenu's constructor maps it back
     * to a primary and secondary pair. Being static, it is shared by every instance in the
     * process, so a new fragment starts with the pair last used.
     */
    private static int pendingMenuId;
    /**
     * Titles of the three search-field toggles built in SearchBar.createFlagItems; entry i goes
     * with bit 1 << i of filterFlags and with SearchSyncer.searchColumns[i].
     */
    private static final int[] filterMenuIds = {2131821181, 2131820591, 2131820887};
    /**
     * Appended to Message2.idFlagsColumns in lc; MessageSyncer.createEntry reads them at the three
     * positions right after those columns, so their order is fixed. references is in backquotes
     * because REFERENCES is an SQL keyword.
     */
    private static final String[] extraColumns = {"folderId", "msgId", "`references`"};
    /**
     * Projection for the list queries: all of Message2.idFlagsColumns followed by extraColumns,
     * assembled once in the static block.
     */
    private static final String[] lc;
    /**
     * Folder the list was opened for: the real folder in modes 1, 4 and 5, the unified folder or
     * an AccountsFolder in mode 2, and null in global search.
     */
    Folder2 folder;
    private ViewGroup previewContainer;
    /**
     * Layout params the preview container has inside the split layout, captured in onViewCreated
     * before animatePreview can move it, and reused to put it back there.
     */
    private ViewGroup.LayoutParams previewLayoutParams;
    /**
     * Optional view that is shown and hidden together with the preview; every use checks it for
     * null.
     */
    private View previewPlaceholder;
    /**
     * Preview fragment, found or added in onViewCreated; many list actions read it or drive it.
     */
    private MessageViewFragment messageView;
    /**
     * Created in onCreateView, then dismissed and set to null in onDestroyView.
     */
    ToolbarPopup toolbar;
    /**
     * Host of contextBar; it is GONE whenever contextBar does not exist.
     */
    private ViewGroup actionBarContainer;
    /**
     * Host of the search bar's separate filter bar, visible only while that bar exists.
     */
    private ViewGroup secondaryContainer;
    private ActionItemBar contextBar;
    /**
     * Whether the preview pane is shown, first read from the showPreview preference.
     * scrollToActive, selectNext and scrollToMessage do nothing while it is false, and the
     * activated look of the active row depends on it.
     */
    private boolean previewVisible;
    /**
     * True when the last scan found a hidden message; only then does the action bar offer the
     * show-hidden toggle. updateHasHidden and FullSyncer also clear showHidden when it turns
     * false.
     */
    private boolean hasHiddenMessages;
    /**
     * Whether hidden messages are listed; each MessageSyncer copies it into includeHidden when
     * constructed, so a change only takes effect with a new sync.
     */
    private boolean showHidden;
    /**
     * Message shown in the preview. setActiveMessage is the usual way to change it; onItemChanged
     * event 103 swaps in a reloaded copy of the same row directly.
     */
    private MailMessage activeMessage;
    /**
     * Row id from the conversationMsgId argument in mode 5; ThreadSyncer gathers the thread
     * starting from this message.
     */
    private long conversationMsgId;
    /**
     * Exists only in two-pane mode; title and status text then go to it instead of to the toolbar.
     */
    private ProgressHolder progressHolder;
    /**
     * Set in onAttach when the host is a MessageListActivity.
     */
    private boolean twoPane;
    /**
     * Created only in modes 3, 4 and 5; null in the other modes.
     */
    SenderIconProvider senderImageLoader;
    /**
     * Icon source for rows, chosen in setupImageLoaders.
     */
    SenderIconProvider previewImageLoader;
    /**
     * SQL WHERE text for the messages table, built by updateFolderFilterText from selectedFolders;
     * ThreadSyncer replaces it with an _id list and SearchSyncer embeds it in a subquery. The
     * search action is hidden while it is null.
     */
    private String folderFilter;
    /**
     * Makes only the first onStart run ActiveMessageSyncer; later starts do a plain full sync.
     */
    private boolean initialSyncStarted;
    private boolean landscape;
    /**
     * Folder-picker item for mode 2, created on first use and then reused.
     */
    private ActionItemBar.BarItem foldersAction;
    /**
     * Preview toggle; hidden while marks exist and set to null in onDestroyView.
     */
    private CheckBox previewCheckBox;
    /**
     * Pair from the last chosen SelectableAction: buildSelectionItems shows primaryAction when it
     * is available for the selection, else secondaryAction.
     */
    private ConditionalAction primaryAction;
    private ConditionalAction secondaryAction;
    /**
     * Text and field mask of the last finished search, set in the search syncer's onPostExecute;
     * getSearchText and getSearchFlags return them only while a search bar exists, and onStart
     * writes the text back into a new search bar in mode 3.
     */
    private String pendingSearch;
    private int pendingSearchFlags;
    /**
     * Non-null while the search UI is open; SearchBar.close sets it back to null.
     */
    private SearchBar searchBar;
    /**
     * The running syncer, if any: MessageSyncer's constructor stores itself here and onPostExecute
     * and stop clear it, so constructing one replaces whatever was recorded.
     */
    MessageSyncer syncer;
    /**
     * Cached highlight colour; 0 means it has not been read from the theme yet.
     */
    private int highlightColor;
    /**
     * Folders whose messages are listed, keyed by row id. isSelectedFolder filters app events with
     * it, updateFolderFilterText turns it into SQL, and each MessageSyncer clones it when
     * constructed.
     */
    private final HashMap selectedFolders = new HashMap<>();
    // 0 none, 1 single folder, 2 combined folders, 3 global search, 4 whole account, 5 conversation
    int listMode = 0;
    /**
     * Sort options submenu, added to every action bar.
     */
    private final ActionItemBar.SubmenuItem expandAction = new SortOptionsMenu(this, 2131821173, 2131165641);
    /**
     * Opens the search bar after clearing marks; does nothing once the list view is gone.
     */
    private final ActionItemBar.BarItem searchAction = new ActionItemBar.RunnableItem(2131821120, 2131165638) {
        @Override
        public void run() {
            if (listView == null) {
                return;
            }
            clearMarks();
            createSearchBar();
        }
    };
    /**
     * Offered while at least one selected message is not deleted; with nothing selected totalCount
     * is 0, so it is not offered.
     */
    private final ConditionalAction deleteAction = new ConditionalAction(2131820695, 2131165618) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.deletedCount < state.totalCount;
        }

        @Override
        public void run() {
            markDeleted(true);
        }
    };
    /**
     * Offered when any selected message is deleted; buildSelectionItems and key 67 use it only
     * when deleteAction is not available.
     */
    private final ConditionalAction undeleteAction = new ConditionalAction(2131821200, 2131165644) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.deletedCount > 0;
        }

        @Override
        public void run() {
            markDeleted(false);
        }
    };
    /**
     * Running it makes flag the primary and unflag the secondary action, so once every selected
     * message is flagged the rebuilt selection bar shows unflag in its place; unflag, hide and
     * unhide pair up the same way.
     */
    private final ConditionalAction flagAction = new SelectableAction(2131821143, 2131165639) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.flaggedCount < state.totalCount;
        }

        @Override
        public void run() {
            select(unflagAction);
            flagSelected(true);
        }
    };
    private final ConditionalAction unflagAction = new SelectableAction(2131820657, 2131165616) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.flaggedCount > 0;
        }

        @Override
        public void run() {
            select(flagAction);
            flagSelected(false);
        }
    };
    private final ConditionalAction hideAction = new SelectableAction(2131820789, 2131165625) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.hiddenCount < state.totalCount;
        }

        @Override
        public void run() {
            select(unhideAction);
            hideSelected(true);
        }
    };
    private final ConditionalAction unhideAction = new SelectableAction(2131821202, 2131165645) {
        @Override
        boolean isAvailable(SelectionState state) {
            return state.hiddenCount > 0;
        }

        @Override
        public void run() {
            select(hideAction);
            hideSelected(false);
        }
    };
    /**
     * Per-message submenu, rebuilt from the current selection each time it opens.
     */
    private final ActionItemBar.BarItem messageMenu = new ActionItemBar.SubmenuItem(2131820884, 2131165559) {
        // Offered while some selected message has no body.
        private final ConditionalAction downloadAction = new ConditionalAction(2131820710, 2131165387) {
            @Override
            boolean isAvailable(SelectionState state) {
                return state.withBodyCount < state.totalCount;
            }

            @Override
            public void run() {
                downloadSelectedBodies();
            }
        };

        @Override
        public ActionItemBar.ItemList getSubmenu() {
            ActionItemBar.ItemList items = new ActionItemBar.ItemList();
            // With no marks the menu acts on the current message, so the list scrolls to the
            // active row; with marks, the first item shows how many are marked.
            boolean empty = markedItems.isEmpty();
            boolean editable = false;
            if (empty) {
                scrollToActive(false);
            } else {
                items.add(new ActionItemBar.SpacerItem(String.valueOf(markedItems.size()), 2131165359));
            }
            final SelectionState state = createSelectionState();
            MailMessage message = state.singleMessage;
            if (message != null) {
                // A draft, or a message in a folder whose specialType is 2, counts as editable and
                // gets compose action 4; non-drafts also get actions 1 and 2, action 3 when
                // canReplyAll allows it, and action 5 only when not editable.
                if (message.isDraft() || state.singleMessage.getFolder().specialType == 2) {
                    editable = true;
                }
                AbstractFolder account = message.getAccount();
                if (editable) {
                    items.add(new ComposeAction(account, message, 4));
                }
                if (!message.isDraft()) {
                    items.add(new ComposeAction(account, message, 1));
                    // This item uses ComposeActivity.ComposeAction directly and clears marks in
                    // onStarted, whereas the local ComposeAction subclass clears them before run.
                    items.add(new ComposeActivity.ComposeAction(account, MessageListFragment.this.getActivity(), message, 2) {
                        @Override
                        protected void onStarted() {
                            clearMarks();
                        }
                    });
                    if (message.canReplyAll()) {
                        items.add(new ComposeAction(account, message, 3));
                    }
                    if (!editable) {
                        items.add(new ComposeAction(account, message, 5));
                    }
                }
                // Shows the headers, then drops the marks.
                items.add(new MessageHeadersAction(MessageListFragment.this, message) {
                    @Override
                    public void run() {
                        super.run();
                        clearMarks();
                    }
                });
                // Opening the conversation is not offered inside a conversation list.
                if (listMode != 5) {
                    items.add(new ActionItemBar.RunnableItem(2131820672, 2131165443) {
                        @Override
                        public void run() {
                            openConversation(state.singleMessage, showHidden);
                        }
                    });
                }
            }
            if (downloadAction.isAvailable(state)) {
                items.add(downloadAction);
            }
            // Move needs an account that allows moving and a non-empty move set, which is the
            // marked messages or else the active one.
            if (MoveMessagesAction.hasEnabledAccount(app) && !getSelectedForMove().isEmpty()) {
                items.add(new FolderMoveItem());
            }
            // Share needs a single selected message and an existing preview fragment.
            if (state.singleMessage != null && messageView != null) {
                items.add(new ActionItemBar.RunnableItem(2131821145, 2131165455) {
                    @Override
                    public void run() {
                        state.singleMessage.share(MessageListFragment.this.getActivity());
                    }
                });
            }
            return items;
        }

        // Moves getSelectedForMove() and clears the marks once the move reports completion.
        class FolderMoveItem extends MoveMessagesAction {
            FolderMoveItem() {
                super(MessageListFragment.this);
            }

            @Override
            protected Collection getMessages() {
                return getSelectedForMove();
            }

            @Override
            protected void onMessagesMoved() {
                clearMarks();
            }
        }
    };
    /**
     * Selection submenu; its constructor restores primaryAction and secondaryAction from
     * pendingMenuId.
     */
    private final ActionItemBar.BarItem markMenu = new SelectionMenu();
    /**
     * Search fields to match, one bit per field: 1 subject, 2 addresses, 4 body, so 7 searches all
     * three.
     */
    private int filterFlags = 7;

    static {
        String[] idFlags = Message2.idFlagsColumns;
        int length = idFlags.length;
        lc = new String[extraColumns.length + length];
        System.arraycopy(idFlags, 0, lc, 0, length);
        System.arraycopy(extraColumns, 0, lc, length, extraColumns.length);
    }

    /**
     * Public no-argument constructor the framework uses when it recreates the fragment; the
     * arguments are then restored by the framework.
     */
    public MessageListFragment() {
    }

    /**
     * Sets the argument bundle, such as one from createArgs, before the fragment is attached.
     */
    MessageListFragment(Bundle args) {
        setArguments(args);
    }

    /**
     * Requests bodies for the marked messages, or for the current message when nothing is marked.
     */
    private void downloadSelectedBodies() {
        downloadBodies(getSelectedMailMessages());
    }

    /**
     * Rescans every entry, children of collapsed threads included, for a hidden message. The scan
     * holds the fragment's monitor, the same one buildThreads holds while it rewrites thread
     * links. The action bar is rebuilt only when the answer changes, and losing all hidden
     * messages also turns showHidden off.
     */
    private void updateHasHidden() {
        boolean found;
        synchronized (this) {
            EntryIterator it = entryIterator();
            while (true) {
                if (!it.hasNext()) {
                    found = false;
                    break;
                }
                if (it.next().getMessageItem().isHidden()) {
                    found = true;
                    break;
                }
            }
        }
        if (hasHiddenMessages != found) {
            hasHiddenMessages = found;
            if (!found) {
                showHidden = false;
            }
            updateActionBar();
        }
    }

    /**
     * Shows or hides the preview pane. Without animation it just switches visibility. Otherwise
     * the container moves from the split layout into an overlay, covering the half of the split it
     * occupies, and slides and fades there; when a show ends it goes back into the split layout
     * with its original params, and when a hide ends it stays in the overlay as GONE. For a
     * horizontal split 1000 px wide, the container sits 500 px in, is 500 px wide, and slides from
     * translation 500 to 0 on show.
     */
    private void animatePreview(final boolean show) {
        // The preview's current load stops before the pane changes.
        messageView.stopLoading();
        int duration = AppUtils.scaleForAnimation(app, 400);
        // A scaled duration of 0 means animations are off: visibility, previewVisible and the
        // active message all change at once.
        if (duration == 0) {
            previewContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            if (previewPlaceholder != null) {
                previewPlaceholder.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            previewVisible = show;
            if (!show) {
                clearActiveMessage();
                return;
            }
            openFirstVisibleMessage();
            return;
        }
        // An animation still running from an earlier call is cancelled; its end listener then sees
        // cancelled and skips opening or clearing a message.
        Animator running = (Animator) previewContainer.getTag();
        if (running != null) {
            running.cancel();
        }
        View root = getView();
        final ViewGroup overlay = (ViewGroup) root.findViewById(2131296532);
        final LinearLayout splitLayout = (LinearLayout) root.findViewById(2131296594);
        boolean vertical = splitLayout.getOrientation() == LinearLayout.VERTICAL;
        previewContainer.setVisibility(View.VISIBLE);
        if (previewPlaceholder != null) {
            previewPlaceholder.setVisibility(show ? View.INVISIBLE : View.GONE);
        }
        // The slide runs along X by half the width in a horizontal split and along Y by half the
        // height in a vertical one.
        int offsetX = vertical ? 0 : splitLayout.getWidth() / 2;
        int offsetY = !vertical ? 0 : splitLayout.getHeight() / 2;
        // After a hide the container is still in the overlay, so it is moved only while it sits in
        // the split layout.
        if (overlay.indexOfChild(previewContainer) == -1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewLayoutParams);
            params.leftMargin = offsetX;
            params.topMargin = offsetY;
            params.width = splitLayout.getWidth() - offsetX;
            params.height = splitLayout.getHeight() - offsetY;
            splitLayout.removeView(previewContainer);
            overlay.addView(previewContainer, 1, params);
        }
        // previewVisible turns true as soon as a show starts, so code running during the slide
        // treats the preview as open; a hide clears it only when its animation ends without a
        // cancel.
        if (show) {
            previewVisible = true;
        }
        int start, end;
        // The start is the current translation, so a reversed animation continues from where the
        // last one stopped; a show from translation 0 starts fully offset instead.
        if (!vertical) {
            start = (int) previewContainer.getTranslationX();
            if (show && start == 0) {
                start = offsetX;
            }
            end = show ? 0 : offsetX;
        } else {
            int translation = (int) previewContainer.getTranslationY();
            start = show && translation == 0 ? offsetY : translation;
            end = show ? 0 : offsetY;
        }
        float alpha = show ? 1.0F : 0.0F;
        Property<View, Float> property = !vertical ? View.TRANSLATION_X : View.TRANSLATION_Y;
        ObjectAnimator move = ObjectAnimator.ofFloat(previewContainer, property, start, end);
        ObjectAnimator fade = ObjectAnimator.ofFloat(previewContainer, View.ALPHA, alpha);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(move, fade);
        set.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing is done once the view has been destroyed.
                if (listView != null) {
                    previewContainer.setTag(null);
                    if (!cancelled) {
                        if (!show) {
                            previewVisible = false;
                            clearActiveMessage();
                        } else {
                            openFirstVisibleMessage();
                        }
                    }
                    // The container is put back or hidden even when the animation was cancelled.
                    if (show) {
                        overlay.removeView(previewContainer);
                        // ViewGroup.addView throws IllegalStateException when the child still has
                        // a parent; that case is printed and ignored.
                        try {
                            splitLayout.addView(previewContainer, previewLayoutParams);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }
                        if (previewPlaceholder != null) {
                            previewPlaceholder.setVisibility(View.VISIBLE);
                        }
                    } else {
                        previewContainer.setVisibility(View.GONE);
                        if (previewPlaceholder != null) {
                            previewPlaceholder.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        set.setDuration(duration);
        set.start();
        // The running set is kept in the tag so the next call can cancel it.
        previewContainer.setTag(set);
    }

    /**
     * In global search the items go to the search bar, which adds its field toggles; in every
     * other mode to the toolbar. Does nothing while detached.
     */
    private void updateActionBar() {
        if (getActivity() == null) {
            return;
        }
        ActionItemBar.ItemList items = buildActionBarItems(twoPane);
        if (listMode != 3) {
            toolbar.setItems(items);
            return;
        }
        searchBar.setItems(items);
    }

    /**
     * Brings the active row into view when the preview is open. Smooth mode always scrolls to it;
     * otherwise the list moves only if the row is off screen: above, it becomes the first row;
     * below, it lands second from the bottom. With rows 10 to 20 visible and the active row at 25,
     * the selection goes to 25 - (20 - 10 - 1) = 16.
     */
    private void scrollToActive(boolean smooth) {
        if (previewVisible) {
            MailMessage message = activeMessage;
            if (message != null) {
                int position = indexOfEntry(message);
                if (position != -1) {
                    if (smooth) {
                        listView.smoothScrollToPosition(position);
                        return;
                    }
                    int first = listView.getFirstVisiblePosition();
                    if (position < first) {
                        listView.setSelection(position);
                        return;
                    }
                    int last = listView.getLastVisiblePosition();
                    if (position > last) {
                        listView.setSelection(position - (last - first - 1));
                    }
                }
            }
        }
    }

    /**
     * In two-pane mode the list runs in its own activity, which finishes; otherwise the fragment
     * is popped.
     */
    private void closeSelf() {
        if (twoPane) {
            getActivity().finish();
            return;
        }
        AppUtils.popFragment(this);
    }

    /**
     * Only the single-pane layout has the account list in that container; buildActionBarItems
     * calls it only in that case.
     */
    private AccountListFragment getAccountList() {
        if (!twoPane) {
            return (AccountListFragment) getFragmentManager().findFragmentById(2131296434);
        }
        return null;
    }

    /**
     * A live view of selectedFolders' values, not a copy.
     */
    private Collection getOpenFolders() {
        return selectedFolders.values();
    }

    /**
     * All message items, collapsed thread children included; entries without an item are skipped.
     * Holds the fragment's monitor while walking.
     */
    private synchronized Collection getAllMessages() {
        Collection messages = new ArrayList<>(entries.size() * 2);
        EntryIterator it = entryIterator();
        while (it.hasNext()) {
            Message2 message = it.next().getMessageItem();
            if (message == null) {
                continue;
            }
            messages.add(message);
        }
        return messages;
    }

    /**
     * Marked messages as full MailMessage objects from getMessage(); with no marks, the current
     * message alone, or an empty list when there is none.
     */
    private Collection getSelectedMailMessages() {
        if (markedItems.isEmpty()) {
            MailMessage message = getCurrentMessage();
            if (message == null) {
                return Collections.EMPTY_LIST;
            }
            return Collections.singleton(message);
        }
        Collection messages = new ArrayList<>(markedItems.size());
        for (int i = 0; i < markedItems.size(); i++) {
            messages.add(((MessageEntry) markedItems.get(i)).getMessage());
        }
        return messages;
    }

    /**
     * A row selected in the list view takes precedence over the active message.
     */
    private MailMessage getCurrentMessage() {
        MailMessage message = activeMessage;
        ListView list = listView;
        if (list != null) {
            MessageEntry selected = (MessageEntry) list.getSelectedItem();
            if (selected != null) {
                message = selected.getMessage();
            }
        }
        return message;
    }

    /**
     * Same choice as getSelectedMailMessages but returns getMessageItem(), which can be a lighter
     * Message2; SelectionState and the flag updates use this form.
     */
    private List getSelectedMessages() {
        if (markedItems.isEmpty()) {
            MailMessage message = getCurrentMessage();
            if (message == null) {
                return Collections.EMPTY_LIST;
            }
            return Collections.singletonList(message);
        }
        List messages = new ArrayList<>(markedItems.size());
        for (int i = 0; i < markedItems.size(); i++) {
            messages.add(((MessageEntry) markedItems.get(i)).getMessageItem());
        }
        return messages;
    }

    /**
     * Iterator over every message entry in display order, with each collapsed thread's children
     * right after it.
     */
    EntryIterator entryIterator() {
        return new EntryIterator(entries.iterator());
    }

    /**
     * Reacts to new (101) or removed (102) messages. While a syncer runs, a full sync is requested
     * instead, and an open search is restarted; otherwise new messages are merged by
     * NewMessagesSyncer and removed ones are dropped by ExcludingSyncer.
     */
    private void handleMessageChange(int what, Object o) {
        if (syncer != null) {
            startFullSync();
            return;
        }
        if (isSearching()) {
            searchBar.restartSearch();
            return;
        }
        if (what != 101) {
            if (what != 102) {
                return;
            }
            new ExcludingSyncer((Collection) o).execute2();
            return;
        }
        new NewMessagesSyncer((ParentedList.Added) o).execute2();
    }

    /**
     * Sets or clears bit 64 on the messages and stores the change. Hiding marks the list as having
     * hidden messages at once; unhiding rescans. When hidden messages are not shown, every row
     * whose flags actually changed is dropped by an ExcludingSyncer, without a database query.
     */
    private void setHidden(Collection messages, boolean hide) {
        Map changed = Message2.updateFlagsOfMessages(messages, hide ? 64 : 0, 64, true);
        if (hide) {
            if (!hasHiddenMessages) {
                hasHiddenMessages = true;
                updateActionBar();
            }
        } else {
            updateHasHidden();
        }
        if (hide && !showHidden && !changed.isEmpty()) {
            Collection ids = new ArrayList<>();
            // Each value is a ParentedList.Changed holding the messages whose flags changed.
            for (Map.Entry entry : (Set<Map.Entry>) changed.entrySet()) {
                ArrayList list = (ParentedList.Changed) entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    ids.add(((Message2) list.get(i)).rowId);
                }
            }
            new ExcludingSyncer(ids).execute2();
        }
    }

    private void hideSelected(boolean hide) {
        setHidden(getSelectedMessages(), hide);
    }

    /**
     * Account icons are added for global search, account and conversation lists. Row icons come
     * from a favicon provider when config flag 256 is set, else from the default provider.
     */
    private void setupImageLoaders() {
        int mode = listMode;
        if (mode == 3 || mode == 4 || mode == 5) {
            senderImageLoader = new SenderIconProvider.AccountIconProvider();
        }
        if (app.config.hasFlag(256)) {
            previewImageLoader = new SenderIconProvider.FaviconProvider(app) {
                @Override
                protected void onIconLoaded(String key, Drawable drawable) {
                    // When an icon arrives, each visible row whose sender domain equals the key
                    // gets it directly.
                    ListView list = listView;
                    if (list != null) {
                        for (int i = list.getChildCount() - 1; i >= 0; i--) {
                            MessageEntry.ViewHolder holder = (MessageEntry.ViewHolder) listView.getChildAt(i).getTag();
                            if (key.equals(extractDomain(((MessageEntry) holder.item).getMessage()))) {
                                holder.setIcon(drawable);
                            }
                        }
                    }
                }
            };
            return;
        }
        previewImageLoader = new SenderIconProvider.DefaultIconProvider(app);
    }

    /**
     * Keys are row ids, so any Folder2 object with the same row id matches.
     */
    private boolean isSelectedFolder(Folder2 f) {
        return selectedFolders.containsKey(f.rowId);
    }

    private boolean isSearching() {
        SearchBar bar = this.searchBar;
        return bar != null && bar.isSearching();
    }

    /**
     * Animates the pane and stores the state under showPreview, the key onCreate reads.
     */
    private void onPreviewToggled(CompoundButton button, boolean checked) {
        animatePreview(checked);
        SharedPreferences.Editor editor = app.getSettingsPrefs().edit();
        editor.putBoolean("showPreview", checked);
        editor.apply();
    }

    /**
     * Clears bit 1024 and posts event 100 with a one-message change list, so onItemChanged here
     * and other listeners redraw the row. setActiveMessage runs this in the background.
     */
    private void clearRecentFlag(MailMessage message) {
        message.setFlag(1024, false);
        ParentedList.Changed changed = new ParentedList.Changed((Folder2) message.getFolder());
        changed.add(message);
        app.postEvent(100, changed);
    }

    /**
     * The row is redrawn when loadMessage returns true.
     */
    private void loadActiveBody(boolean initial) {
        if (messageView.loadMessage(new BodyCallbacksImpl(), initial)) {
            refreshEntry(findEntry(activeMessage));
        }
    }

    /**
     * Upgrades entries in the index range [from, to) whose item is not yet a full MailMessage.
     * Their row ids are collected with position and folder, one query loads all of them with
     * MailMessage.baseColumns, and each loaded message replaces its entry's item. Column 0 of the
     * cursor is read as the row id. A range holding only full messages runs no query.
     */
    private void loadEntriesRange(int from, int to) {
        Map missing = null;
        for (; from < to; from++) {
            Message2 message = ((MessageEntry) entries.get(from)).getMessageItem();
            if (!(message instanceof MailMessage)) {
                if (missing == null) {
                    // Sized for the rest of the range.
                    missing = new HashMap<>(to - from);
                }
                missing.put(message.rowId, new Pair<>(from, message.getFolder()));
            }
        }
        if (missing == null) {
            return;
        }
        String ids = DbUtils.toSqlList(missing.keySet());
        Cursor cursor = getApp().getDatabase().query("messages", MailMessage.baseColumns, "_id IN " + ids, null, null, null, null);
        while (cursor.moveToNext()) {
            Pair pair = (Pair) missing.get(cursor.getLong(0));
            MailMessage message = MailMessage.fromCursor((Folder2) pair.second, cursor);
            int position = (Integer) pair.first;
            ((MessageEntry) entries.get(position)).setMessage(message);
        }
        cursor.close();
    }

    /**
     * Builds toolbar items in a fixed order: account-list options in single pane, sync or stop and
     * compose for a single folder, compose with the default account in combined mode, search,
     * sort, folder picker, show-hidden, unread-only, items that depend on the preview, rules and
     * debug.
     */
    private ActionItemBar.ItemList buildActionBarItems(boolean twoPaneMode) {
        ActionItemBar.ItemList items = new ActionItemBar.ItemList();
        if (!twoPaneMode) {
            items.addAll(getAccountList().getOptionsMenu());
        }
        int mode = listMode;
        if (mode == 1) {
            // A synced folder shows stop while in progress and sync otherwise, plus compose; a
            // non-synced folder gets sync or stop without compose; a folder that is neither gets
            // nothing here.
            if (folder.isSynced()) {
                if (!folder.isProgress()) {
                    items.add(folder.new SyncItem(this));
                } else {
                    items.add(folder.new StopItem(this));
                }
                items.add(new ComposeAction(folder.getAccount(), null, 0));
            } else {
                Folder2 f = folder;
                if (f.isNonSynced()) {
                    if (!f.isProgress()) {
                        items.add(folder.new SyncItem(this));
                    } else {
                        items.add(folder.new StopItem(this));
                    }
                }
            }
        } else if (mode == 2) {
            Account account = app.findDefaultAccount();
            if (account != null) {
                items.add(new ComposeAction(account, null, 0));
            }
        }
        if (listMode != 3) {
            items.add(searchAction);
            // Hidden while folderFilter is null.
            searchAction.setVisible(folderFilter != null);
        }
        items.add(expandAction);
        if (listMode == 2) {
            if (foldersAction == null) {
                (foldersAction = new ActionItemBar.RunnableItem(2131820766, 2131165498) {
                    @Override
                    public void run() {
                        showFolderPicker();
                    }
                }).setIcon2(Folder2.createFolderIcon(app, true, (byte) 9));
            }
            items.add(foldersAction);
        }
        if (hasHiddenMessages) {
            // Offered only when hidden messages exist. Toggling stores showHidden and resyncs; the
            // new syncer reads it.
            ActionItemBar.CheckableItem hiddenItem = new ActionItemBar.CheckableItem(2131821153, 2131165645) {
                @Override
                protected void onCheckedChanged(boolean checked) {
                    showHidden = checked;
                    startFullSync();
                }
            };
            hiddenItem.checked = showHidden;
            items.add(hiddenItem);
        }
        // Writes the choice to config and to the showOnlyUnread preference, then resyncs; each
        // syncer derives includeRead from that config value.
        ActionItemBar.CheckableItem unreadItem = new ActionItemBar.CheckableItem(2131821157, 2131165627) {
            @Override
            protected void onCheckedChanged(boolean checked) {
                ProfiMailApp application = app;
                application.config.showOnlyUnread = checked;
                application.getSettingsPrefs().edit().putBoolean("showOnlyUnread", app.config.showOnlyUnread).apply();
                startFullSync();
            }
        };
        unreadItem.checked = app.config.showOnlyUnread;
        items.add(unreadItem);
        // These items come from the preview: read aloud when it has attachments to show, show
        // images when the active message has blocked images, and the HTML toggle for local
        // messages.
        if (messageView.hasAttachmentsToShow()) {
            items.add(messageView.new ReadAloudItem(toolbar));
        }
        Message2 active = activeMessage;
        if (active != null) {
            if (active.hasBlockedImages()) {
                items.add(messageView.new ShowImagesItem());
            }
            if (activeMessage.isLocal()) {
                items.add(messageView.new HtmlToggleItem());
            }
        }
        int currentMode = listMode;
        // Rules editor for the list's own folder in modes 1 and 2, never for a virtual folder.
        if (currentMode == 1 || currentMode == 2) {
            Folder2 f = folder;
            if (f != null && !f.isVirtual()) {
                items.add(new RulesEditorActivity.NewRulesItem(getActivity(), folder.rowId));
            }
        }
        // Debug builds get a submenu to test the folder, resync and post event 21.
        if (app.isDebugBuild()) {
            items.add(new ActionItemBar.SubmenuItem("Debug", 2131165381) {
                @Override
                public ActionItemBar.ItemList getSubmenu() {
                    ActionItemBar.ItemList debugItems = new ActionItemBar.ItemList();
                    Folder2 f = folder;
                    if (f != null) {
                        debugItems.add(f.new TestFolderTask());
                    }
                    debugItems.add(new ActionItemBar.RunnableItem("Resync messages", 2131165381) {
                        @Override
                        public void run() {
                            startFullSync();
                        }
                    });
                    debugItems.add(new ActionItemBar.RunnableItem("Resort messages", 2131165381) {
                        @Override
                        public void run() {
                            app.postEmpty(21);
                        }
                    });
                    return debugItems;
                }
            });
        }
        return items;
    }

    /**
     * Items for the selection bar: message menu, delete or undelete (never both), mark menu, then
     * primaryAction if available, else secondaryAction. Debug builds add tools while marks exist.
     */
    private ActionItemBar.ItemList buildSelectionItems() {
        ActionItemBar.ItemList items = new ActionItemBar.ItemList();
        items.add(messageMenu);
        final SelectionState state = createSelectionState();
        if (deleteAction.isAvailable(state)) {
            items.add(deleteAction);
        } else if (undeleteAction.isAvailable(state)) {
            items.add(undeleteAction);
        }
        items.add(markMenu);
        ConditionalAction primary = this.primaryAction;
        if (primary != null) {
            if (primary.isAvailable(state)) {
                items.add(this.primaryAction);
            } else {
                ConditionalAction secondary = this.secondaryAction;
                if (secondary != null && secondary.isAvailable(state)) {
                    items.add(this.secondaryAction);
                }
            }
        }
        if (!markedItems.isEmpty() && app.isDebugBuild()) {
            items.add(new ActionItemBar.SubmenuItem("Debug", 2131165381) {
                @Override
                public ActionItemBar.ItemList getSubmenu() {
                    ActionItemBar.ItemList debugItems = new ActionItemBar.ItemList();
                    // Deletes the rows from the database; the fake variant only sends the folder
                    // updates.
                    debugItems.add(new ConditionalAction("Remove message", 2131165618) {
                        @Override
                        public void run() {
                            deleteSelected(false);
                        }
                    });
                    debugItems.add(new ConditionalAction("Remove content", 0) {
                        @Override
                        public void run() {
                            removeContent();
                        }
                    });
                    debugItems.add(new ConditionalAction("Fake remove message", 0) {
                        @Override
                        public void run() {
                            deleteSelected(true);
                        }
                    });
                    debugItems.add(new ConditionalAction("Test bgnd task", 2131165510) {
                        @Override
                        public void run() {
                            for (int i = 0; i < markedItems.size(); i++) {
                                ((MessageEntry) markedItems.get(i)).getMessage().ensureTask();
                            }
                        }
                    });
                    debugItems.add(new ActionItemBar.SubmenuItem("Color", 2131165689) {
                        // Fixed ARGB values; 0 is shown with a text label, the rest as a swatch of
                        // blanks with that background.
                        private final int[] colors = {0, -16776961, -16711936, -16711681, -65536, -65281, -256, -1,
                                -2147483393, -2147418368, -2130771968, 1073742079, 1073807104, 1090453504};

                        @Override
                        public ActionItemBar.ItemList getSubmenu() {
                            ActionItemBar.ItemList colorItems = new ActionItemBar.ItemList();
                            for (int i = 0; i < colors.length; i++) {
                                final int color = colors[i];
                                CharSequence text;
                                if (color == 0) {
                                    text = app.getText(2131820705);
                                } else {
                                    SpannableStringBuilder builder = new SpannableStringBuilder("      ");
                                    text = builder;
                                    builder.setSpan(new BackgroundColorSpan(color), 0, builder.length(), 0);
                                }
                                // Each item writes its colour with setFlagsValue on every marked
                                // message.
                                colorItems.add(new ActionItemBar.RunnableItem(text, 0) {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < markedItems.size(); j++) {
                                            ((MessageEntry) markedItems.get(j)).getMessage().setFlagsValue(color);
                                        }
                                    }
                                });
                            }
                            return colorItems;
                        }
                    });
                    // Scans the marks to decide whether the image and attachment tools apply.
                    boolean imagesAllowed = false;
                    boolean attachments = false;
                    for (int i = 0; i < markedItems.size(); i++) {
                        Message2 message = ((MessageEntry) markedItems.get(i)).getMessageItem();
                        if (message.hasAttachments()) {
                            attachments = true;
                        }
                        if (message.hasAnyFlag(2048)) {
                            imagesAllowed = true;
                        }
                    }
                    if (imagesAllowed) {
                        // Clears bit 2048 on each marked message that has it, reloads the preview
                        // if it shows one of them, and deletes that sender's rows from
                        // trustedPeople.
                        debugItems.add(new ConditionalAction("Block images", 2131165493) {
                            @Override
                            public void run() {
                                SQLiteDatabase database = app.getDatabase();
                                for (int i = 0; i < markedItems.size(); i++) {
                                    MailMessage message = ((MessageEntry) markedItems.get(i)).getMessage();
                                    if (message.hasAnyFlag(2048)) {
                                        message.setFlag(2048, false);
                                        if (message == activeMessage) {
                                            messageView.reloadBody();
                                        }
                                        database.delete("trustedPeople", "email=?", new String[]{message.fromAddress.address});
                                    }
                                }
                            }
                        });
                    }
                    if (attachments) {
                        debugItems.add(new ConditionalAction("Remove attachments", 2131165432) {
                            @Override
                            public void run() {
                                deleteAttachments();
                            }
                        });
                    }
                    final MailMessage single = state.singleMessage;
                    if (single != null) {
                        if (single.hasBody()) {
                            debugItems.add(new ConditionalAction("See raw body", 0) {
                                @Override
                                public void run() {
                                    // Acts on the first marked message, or on the active one when
                                    // nothing is marked.
                                    QuoteUtils.BodyText body = (!markedItems.isEmpty()
                                            ? ((MessageEntry) markedItems.get(0)).getMessageItem()
                                            : activeMessage).getBody();
                                    if (body != null) {
                                        messageView.showText(body.text);
                                    }
                                }
                            });
                        }
                        debugItems.add(new ConditionalAction("Set recent", 0) {
                            @Override
                            public void run() {
                                (!markedItems.isEmpty() ? ((MessageEntry) markedItems.get(0)).getMessageItem() : activeMessage)
                                        .setFlag(1024, true);
                            }
                        });
                        final Folder2 messageFolder = single.getFolder();
                        // Offered for a non-syncable message in a synced folder. It collects the
                        // non-syncable marked messages, or the single one, sets bit 16384 on them
                        // and enqueues an UploadTask on that folder's account.
                        if (!single.isSyncable() && messageFolder.isSynced()) {
                            debugItems.add(new ConditionalAction("Upload", 0) {
                                @Override
                                public void run() {
                                    finishActionMode();
                                    ArrayList list = new ArrayList<>();
                                    if (markedItems.isEmpty()) {
                                        list.add(single);
                                    } else {
                                        for (int i = 0; i < markedItems.size(); i++) {
                                            Message2 message = ((MessageEntry) markedItems.get(i)).getMessage();
                                            if (!message.isSyncable()) {
                                                list.add(message);
                                            }
                                        }
                                    }
                                    for (int i = 0; i < list.size(); i++) {
                                        ((Message2) list.get(i)).setFlag(16384, true);
                                    }
                                    UploadTask upload = new UploadTask(messageFolder, list, 2131821213);
                                    messageFolder.getAccount().enqueue(upload);
                                    clearMarks();
                                }
                            });
                        }
                    }
                    return debugItems;
                }
            });
        }
        return items;
    }

    /**
     * Reloads the preview only when there is an active message.
     */
    private void reloadActiveBody() {
        if (activeMessage != null) {
            loadActiveBody(false);
        }
    }

    /**
     * Runs under the fragment's monitor. fake skips the database delete but still sends the folder
     * updates, so listeners react as if the rows were removed.
     */
    private synchronized void deleteMessages(Collection messages, boolean fake) {
        if (!fake) {
            Message2.deleteFromDb(app.getDatabase(), messages);
        }
        Message2.sendFolderUpdates(app, messages);
    }

    /**
     * Deletes the marked or current messages, then drops the marks.
     */
    private synchronized void deleteSelected(boolean fake) {
        deleteMessages(getSelectedMessages(), fake);
        clearMarks();
    }

    private void clearActiveMessage() {
        setActiveMessage(null);
    }

    private void resync() {
        startFullSync();
    }

    /**
     * null makes the new FullSyncer index the current entries itself.
     */
    private void startFullSync() {
        startSync(null);
    }

    /**
     * Shows the message at the top of the visible list.
     */
    private void openFirstVisibleMessage() {
        int first = listView.getFirstVisiblePosition();
        if (first < entries.size()) {
            setActiveMessage(((MessageEntry) entries.get(first)).getMessage());
        }
    }

    /**
     * Starts the sync suited to the mode. An open search restarts instead. A conversation list
     * always stops the current syncer and starts a ThreadSyncer. Otherwise a running FullSyncer,
     * or a subclass, is left to finish and flagged to restart, so a burst of changes costs one
     * extra pass; any other syncer is stopped and replaced by a FullSyncer. knownEntries, when
     * given, lets it reuse entry objects by row id.
     */
    private void startSync(Map knownEntries) {
        if (isSearching()) {
            searchBar.restartSearch();
            return;
        }
        if (listMode == 5) {
            MessageSyncer current = this.syncer;
            if (current != null) {
                current.stop();
            }
            new ThreadSyncer(knownEntries).execute2();
            return;
        }
        MessageSyncer current = this.syncer;
        if (current != null) {
            if (current instanceof FullSyncer) {
                FullSyncer full = (FullSyncer) current;
                if (!full.restartRequested) {
                    AppUtils.logDebug("Resync asked, scheduling current syncer to restart");
                    full.restartRequested = true;
                }
                return;
            }
            current.stop();
        }
        new FullSyncer(knownEntries).execute2();
    }

    /**
     * Turns selectedFolders into SQL: one folder gives folderId=<id>, more give a list, so folders
     * 3 and 7 give folderId IN(3,7). A conversation list uses no folder filter; ThreadSyncer sets
     * its own.
     */
    private void updateFolderFilterText() {
        if (listMode == 5) {
            folderFilter = null;
            return;
        }
        if (selectedFolders.size() == 1) {
            folderFilter = "folderId=" + selectedFolders.keySet().iterator().next();
            return;
        }
        boolean first = true;
        StringBuilder builder = new StringBuilder("folderId");
        builder.append(" IN(");
        Iterator iterator = selectedFolders.values().iterator();
        while (iterator.hasNext()) {
            DbObject f = (Folder2) iterator.next();
            selectedFolders.put(f.rowId, f);
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }
            builder.append(f.rowId);
        }
        folderFilter = builder.append(')').toString();
    }

    /**
     * Makes messageId active and returns its index, with the preview open only. A zero id with no
     * active message picks the last row in ascending sort order, the first otherwise. When the id
     * is not a top-level row, fallback is used, clamped to the last row, or that same end row when
     * fallback is -1; with 5 rows and fallback 8, row 4 becomes active. An empty list clears the
     * active message. Returns -1 when nothing was chosen.
     */
    private int scrollToMessage(long messageId, int fallback) {
        if (previewVisible) {
            if (messageId == 0L && activeMessage == null && !entries.isEmpty()) {
                int index = app.config.sortOrder.isAscending() ? entries.size() - 1 : 0;
                messageId = ((MessageEntry) entries.get(index)).getMessageItem().rowId;
            }
            if (messageId != 0L) {
                int position = entries.size();
                while (true) {
                    if (--position < 0) {
                        position = -1;
                        break;
                    }
                    MessageEntry entry = (MessageEntry) entries.get(position);
                    DbObject message = entry.getMessageItem();
                    if (message.rowId != messageId) {
                        continue;
                    }
                    // The preview is reset only when it shows a different object.
                    if (messageView.getMessage() != message) {
                        setActiveMessage(entry.getMessage());
                    }
                    break;
                }
                if (position == -1) {
                    if (!entries.isEmpty()) {
                        if (fallback != -1) {
                            if (fallback >= entries.size()) {
                                fallback = entries.size() - 1;
                            }
                        } else if (app.config.sortOrder.isAscending()) {
                            fallback = entries.size() - 1;
                        } else {
                            fallback = 0;
                        }
                        MailMessage message = ((MessageEntry) entries.get(fallback)).getMessage();
                        setActiveMessage(message);
                        return fallback;
                    }
                    clearActiveMessage();
                }
                return position;
            }
        }
        return -1;
    }

    /**
     * Marked messages, or else the active one; unlike getSelectedMessages it ignores the list
     * view's selected row.
     */
    private Collection getSelectedForMove() {
        if (!markedItems.isEmpty()) {
            Collection messages = new ArrayList<>();
            for (int i = 0; i < markedItems.size(); i++) {
                messages.add(((MessageEntry) markedItems.get(i)).getMessageItem());
            }
            return messages;
        }
        MailMessage message = activeMessage;
        if (message != null) {
            return Collections.singletonList(message);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Moves the preview to message, or clears it for null. The previous message is detached first:
     * activeMessage is nulled so its row redraws as inactive, and its thread root collapses if
     * expanded unless the new message lies in that same thread. The new message then clears its
     * recent bit in the background, loads its body, opens its own thread and, in conversation
     * mode, puts its subject without reply prefix into the subtitle. The action bar is rebuilt in
     * every case since several items depend on the active message.
     */
    private void setActiveMessage(final MailMessage message) {
        if (activeMessage != null) {
            messageView.setMessage(null);
            MailMessage previous = activeMessage;
            activeMessage = null;
            MessageEntry entry = (MessageEntry) findEntry(previous);
            if (entry != null) {
                MessageEntry root = entry;
                // Climbs to the root of the previous message's thread.
                while (true) {
                    TreeNode.CheckableTreeNode parent = root.parent;
                    if (parent == null) {
                        break;
                    }
                    root = (MessageEntry) parent;
                }
                boolean expanded = root.isExpanded();
                // collapse the previous thread unless the new message belongs to it
                if (expanded && !(message != null && root.isAncestorOf((MessageEntry) findEntry(message)))) {
                    collapseFolder(root);
                    notifyDataChanged();
                } else {
                    refreshEntry(entry);
                }
            }
        }
        activeMessage = message;
        messageView.setMessage(message);
        Message2 active = activeMessage;
        if (active != null) {
            if (active.isFlaggedForSync()) {
                // The flag update runs off the UI thread.
                AppUtils.runInBackgroundNamed(() -> clearRecentFlag(message), "Clear recent flag");
            }
            loadActiveBody(true);
            ensureContextBar();
            refreshList();
            int position = indexOfEntry(activeMessage);
            // A collapsed thread opens when its root becomes active, and the list scrolls to it.
            if (position != -1) {
                MessageEntry entry = (MessageEntry) entries.get(position);
                if (entry.hasChildren() && !entry.isExpanded()) {
                    expandFolder(entry);
                    listView.smoothScrollToPosition(position);
                }
            }
            if (listMode == 5) {
                String subject = activeMessage.subject;
                if (subject != null) {
                    subject = AppUtils.stripReplyPrefix(app, subject);
                }
                ProgressHolder holder = progressHolder;
                if (holder != null) {
                    holder.setStatus(subject);
                } else {
                    toolbar.setSubtitle(subject);
                }
            }
        } else {
            messageView.clearContent();
            // The context bar stays while marks exist.
            if (markedItems.isEmpty()) {
                closeContextBar();
            }
        }
        updateActionBar();
    }

    /**
     * Arguments onCreate understands: a folder gives folderDbId, plus showAccount for the
     * whole-account list; null gives a global search.
     */
    public static Bundle createArgs(Folder2 folder, boolean showAccount) {
        Bundle bundle = new Bundle();
        if (folder != null) {
            bundle.putLong("folderDbId", folder.rowId);
            if (showAccount) {
                bundle.putBoolean("showAccount", true);
            }
            return bundle;
        }
        bundle.putBoolean("globalSearch", true);
        return bundle;
    }

    /**
     * An empty global search shows a two-line hint; any other empty list a single message.
     */
    private void updateEmptyText() {
        if (entries.isEmpty()) {
            setEmptyText(listMode != 3 ? app.getString(2131820990) : app.getString(2131820778) + "\n" + app.getString(2131821121));
            return;
        }
        setEmptyText(null);
    }

    /**
     * Arguments onCreate uses in debug builds when none were given: the Inbox of the account named
     * Test.
     */
    static Bundle createDefaultArgs(ProfiMailApp app) {
        Bundle bundle = new Bundle();
        bundle.putLong("folderDbId", app.findAccountByName("Test").findChild("Inbox").rowId);
        return bundle;
    }

    /**
     * Writes value into the bits of mask for the selected messages through
     * Message2.updateFlagsOfMessages.
     */
    private void setFlagsOnSelected(int value, int mask) {
        Message2.updateFlagsOfMessages(getSelectedMessages(), value, mask, true);
    }

    /**
     * One id uses "folderDbId", several use "folderDbIds". onCreate checks for the array first.
     */
    public static Intent createFoldersIntent(Context context, long[] folderIds) {
        // Opens the list in MessageListActivity with a VIEW action.
        Intent intent = new Intent(context, MessageListActivity.class);
        intent.setAction("android.intent.action.VIEW");
        if (folderIds.length == 1) {
            intent.putExtra("folderDbId", folderIds[0]);
            return intent;
        }
        intent.putExtra("folderDbIds", folderIds);
        return intent;
    }

    /**
     * Sets or clears bit 8, resyncs if config asks for it, and scrolls smoothly to the active row.
     */
    private void flagSelected(boolean flag) {
        setFlagsOnSelected(flag ? 8 : 0, 8);
        if (app.config.resyncOnChange) {
            resync();
        }
        scrollToActive(true);
    }

    /**
     * Creates the bar on first need and shows its container; while detached with no bar yet, it
     * returns without doing either.
     */
    private void ensureContextBar() {
        if (contextBar == null) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            (contextBar = new ActionItemBar(activity, actionBarContainer, null, markingCallback)).setUseRemainingWidth(true);
        }
        actionBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Title, subtitle and icon per mode. A single folder, the default case, shows account name
     * over folder name, with the account icon for the inbox; combined folders show the folder's
     * own name and icon; account lists show the account. Mode 0 clears both texts.
     */
    private void updateTitle() {
        CharSequence title = null;
        String subtitle = null;
        switch (listMode) {
            case 0:
                break;
            case 2:
                title = folder.getName();
                toolbar.setIcon(folder.getIcon());
                break;
            case 3:
                toolbar.setIcon(2131165638);
                title = getText(2131820778);
                break;
            case 4: {
                Account account = (Account) folder.getAccount();
                String name = account.getName();
                toolbar.setIcon(account.getIcon());
                title = name;
                break;
            }
            case 5:
                title = getText(2131820672);
                toolbar.setIcon(2131165443);
                break;
            default: {
                AbstractFolder account = folder.getAccount();
                if (!folder.isInbox()) {
                    toolbar.setIcon(folder.getIcon());
                } else {
                    toolbar.setIcon(account.getIcon());
                }
                title = account.getName();
                subtitle = folder.getName();
                break;
            }
        }
        ProgressHolder holder = progressHolder;
        if (holder != null) {
            holder.setTitle(title);
            progressHolder.setStatus(subtitle);
            return;
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Counts over the marked messages, or over the current one.
     */
    private SelectionState createSelectionState() {
        return new SelectionState(getSelectedMessages());
    }

    /**
     * Checkbox picker over all accounts; it edits selectedFolders directly.
     */
    private void showFolderPicker() {
        Collection accounts = app.getAccounts(false);
        FolderPickerFragment picker = new FolderPickerFragment(this, accounts);
        picker.useCheckBoxLayout = true;
        picker.showFolderSelect(getFragmentManager());
    }

    /**
     * Deletes the files of the attachments select(true, false) returns for each marked message,
     * redraws, and re-activates the active message so its preview reloads.
     */
    private void deleteAttachments() {
        for (int i = 0; i < markedItems.size(); i++) {
            ArrayList attachments = ((MessageEntry) markedItems.get(i)).getMessageItem().getAttachments().select(true, false);
            for (int j = 0; j < attachments.size(); j++) {
                ((Attachment) attachments.get(j)).deleteFile();
            }
        }
        notifyDataChanged();
        if (previewVisible) {
            setActiveMessage(activeMessage);
        }
    }

    /**
     * Opens a conversation list in a new activity; conversationMsgId makes onCreate choose mode 5,
     * and the current showHidden carries over.
     */
    private void openConversation(MailMessage message, boolean includeHidden) {
        Intent intent = new Intent(getActivity(), MessageListActivity.class);
        Bundle bundle = createArgs(message.getFolder(), false);
        bundle.putLong("conversationMsgId", message.rowId);
        bundle.putBoolean("showHidden", includeHidden);
        bundle.putBoolean("navNoSmart", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * In one transaction clears each marked message's body, clears the bits of mask 4352 and saves
     * the flags; a marked active message is re-activated so its preview updates.
     */
    private void removeContent() {
        SQLiteDatabase database = app.getDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < markedItems.size(); i++) {
                MailMessage message = ((MessageEntry) markedItems.get(i)).getMessage();
                message.clearBody();
                message.applyFlagMask(0, 4352);
                message.saveFlags();
                if (message == activeMessage) {
                    setActiveMessage(message);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        notifyDataChanged();
        clearMarks();
    }

    /**
     * SearchBar's constructor builds the whole search UI and shows the keyboard.
     */
    private void createSearchBar() {
        searchBar = new SearchBar();
    }

    /**
     * Deletes or undeletes the selected messages. Non-syncable ones are removed from the database
     * and syncable ones get bit 2 set or cleared, all in one transaction. If the active message
     * was affected, the preview moves to a neighbour chosen beforehand: the row after it, or the
     * row before when it is last, so with 10 rows an active row 3 gives row 4 and an active row 9
     * gives row 8.
     */
    private void markDeleted(boolean delete) {
        if (markedItems.isEmpty()) {
            scrollToActive(false);
        }
        MailMessage next = activeMessage;
        int position;
        if (previewVisible) {
            position = indexOfEntry(next);
            if (position < entries.size() - 1) {
                position++;
            } else if (position > 0) {
                position--;
            }
            if (position >= 0 && position < entries.size()) {
                next = ((MessageEntry) entries.get(position)).getMessage();
            }
        } else {
            position = -1;
        }
        // The selection is read before clearMarks runs below.
        Collection selected = getSelectedMessages();
        Collection localOnly = new ArrayList<>(selected.size());
        ArrayList remote = new ArrayList<>(selected.size());
        SQLiteDatabase database = app.getDatabase();
        database.beginTransaction();
        boolean activeAffected = false;
        try {
            Iterator iterator = selected.iterator();
            while (iterator.hasNext()) {
                Message2 message = (Message2) iterator.next();
                if (!message.isSyncable()) {
                    localOnly.add(message);
                } else {
                    remote.add(message);
                }
                if (message == activeMessage) {
                    activeAffected = true;
                }
            }
            if (!localOnly.isEmpty()) {
                deleteMessages(localOnly, false);
            }
            if (!remote.isEmpty()) {
                Message2.updateFlagsOfMessages(remote, delete ? 2 : 0, 2, true);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        clearMarks();
        // The neighbour is dropped if it left the list; if it is still the active message its body
        // reloads, otherwise it becomes active.
        if (activeAffected) {
            if (findEntry(next) == null) {
                next = null;
            }
            if (next == activeMessage) {
                reloadActiveBody();
            } else {
                setActiveMessage(next);
                listView.smoothScrollToPosition(position + 1);
            }
        }
        // Deleted syncable messages leave the list like hidden ones when hidden messages are not
        // shown, and the show-hidden toggle appears. Undeleting rescans for hidden messages.
        if (delete) {
            if (!showHidden && !remote.isEmpty()) {
                Collection ids = new ArrayList<>(remote.size());
                for (int i = 0; i < remote.size(); i++) {
                    ids.add(((Message2) remote.get(i)).rowId);
                }
                new ExcludingSyncer(ids).execute2();
                if (!hasHiddenMessages) {
                    hasHiddenMessages = true;
                    updateActionBar();
                }
            }
        } else if (hasHiddenMessages) {
            updateHasHidden();
        }
    }

    /**
     * Each open folder that is not virtual gets uploadFolder.
     */
    private void leaveFolders() {
        for (Folder2 f : (Collection<Folder2>) getOpenFolders()) {
            if (f.isVirtual()) {
                continue;
            }
            f.uploadFolder();
        }
    }

    /**
     * Dismisses the bar and hides its container.
     */
    private void closeContextBar() {
        ActionItemBar bar = contextBar;
        if (bar != null) {
            bar.dismiss2();
            contextBar = null;
            actionBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Groups the messages that are syncable and have no body by folder, then adds one
     * BodyDownloadTask per folder to that folder and to its account's queue. Each element must be
     * a MailMessage.
     */
    private void downloadBodies(Collection messages) {
        Map byFolder = new HashMap<>();
        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message2 message = (MailMessage) iterator.next();
            if (!message.hasBody() && message.isSyncable()) {
                Folder2 f = message.getFolder();
                Collection list = (Collection) byFolder.get(f);
                if (list == null) {
                    list = new ArrayList<>();
                    byFolder.put(f, list);
                }
                list.add(message);
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) byFolder.entrySet()) {
            Folder2 key = (Folder2) entry.getKey();
            BodyDownloadTask download = new BodyDownloadTask(app, key, key, new BodyCallbacksImpl(), (Collection) entry.getValue());
            key.add(download);
            key.getAccount().enqueue(download);
        }
    }

    /**
     * Mode 2 only: shows how many folders are selected when there are more than one.
     */
    private void updateSubtitle() {
        if (listMode == 2) {
            String subtitle;
            if (selectedFolders.size() > 1) {
                subtitle = app.getString(2131820766) + ": " + selectedFolders.size();
            } else {
                subtitle = null;
            }
            ProgressHolder holder = progressHolder;
            if (holder != null) {
                holder.setStatus(subtitle);
                return;
            }
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When getActivity() is an AccountListActivity with its message pane hidden, this list removes
        // itself without a view.
        if (getActivity() instanceof AccountListFragment.AccountListActivity && !((AccountListFragment.AccountListActivity) getActivity()).twoPane) {
            AppUtils.logDebug("Message list fragment shall be gone");
            AppUtils.popFragment(this);
            return null;
        }
        FragmentActivity activity = getActivity();
        // Up navigation returns to the account list only in two-pane mode.
        toolbar = new ToolbarPopup(activity, new ActionItemBar.ItemListenerAdapter() {
            @Override
            public void onNavigateUp() {
                if (twoPane) {
                    ((MessageListActivity) MessageListFragment.this.getActivity()).returnToAccountList();
                }
            }
        });
        // The landscape layout is used only in two-pane mode with configuration orientation 2.
        landscape = twoPane && app.getResources().getConfiguration().orientation == 2;
        return inflater.inflate(landscape ? 2131493008 : 2131493007, container, false);
    }

    /**
     * Clears both icon caches before the base teardown, then drops the marks.
     */
    @Override
    public void onDestroy() {
        SenderIconProvider preview = previewImageLoader;
        if (preview != null) {
            preview.clearCache();
        }
        SenderIconProvider sender = senderImageLoader;
        if (sender != null) {
            sender.clearCache();
        }
        super.onDestroy();
        clearMarks();
    }

    /**
     * The active row is drawn activated while the preview is open.
     */
    @Override
    protected void updateCheckState(ListItem.ViewHolder holder) {
        super.updateCheckState(holder);
        Message2 message = ((MessageEntry) holder.item).getMessageItem();
        boolean active = previewVisible && activeMessage == message;
        holder.itemView.setActivated(active);
    }

    /**
     * Releases the toolbar and view references of the destroyed view; the fragment instance itself
     * is retained.
     */
    @Override
    public void onDestroyView() {
        ToolbarPopup bar = toolbar;
        if (bar != null) {
            bar.dismiss2();
            toolbar = null;
        }
        super.onDestroyView();
        contextBar = null;
        previewCheckBox = null;
    }

    /**
     * Drops the command-mode popup together with the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        actionMode = null;
    }

    /**
     * 0 when no search bar is open.
     */
    public int getSearchFlags() {
        if (searchBar == null) {
            return 0;
        }
        return pendingSearchFlags;
    }

    /**
     * null when no search bar is open.
     */
    public String getSearchText() {
        if (searchBar == null) {
            return null;
        }
        return pendingSearch;
    }

    @Override
    public SenderIconProvider getIconResolver() {
        return previewImageLoader;
    }

    /**
     * The account icons of combined views; null for a single folder.
     */
    @Override
    public SenderIconProvider getSecondaryIconResolver() {
        return senderImageLoader;
    }

    /**
     * Rows can always be marked here, so they get the account's colour bar.
     */
    @Override
    public boolean allowsMarking() {
        return true;
    }

    /**
     * Expanding goes through expandFolder below so that bodies in the opened thread are fetched.
     */
    @Override
    protected void toggleFolder(TreeNode.CheckableTreeNode entry) {
        if (entry.isExpanded()) {
            super.toggleFolder(entry);
            return;
        }
        expandFolder(entry);
        notifyDataChanged();
    }

    /**
     * After the base class expands the thread, its rows are the entry itself and the following
     * rows with a deeper indent. Bodies missing from those rows are downloaded when
     * app.isDataAllowed() permits.
     */
    @Override
    public void expandFolder(TreeNode.CheckableTreeNode entry) {
        super.expandFolder(entry);
        if (app.isDataAllowed()) {
            int index = entries.indexOf(entry);
            Collection missing = null;
            for (; index < entries.size(); index++) {
                MessageEntry child = (MessageEntry) entries.get(index);
                if (child != entry && child.indentLevel <= entry.indentLevel) {
                    break;
                }
                Message2 message = child.getMessage();
                if (!message.hasBody()) {
                    if (missing == null) {
                        missing = new ArrayList<>();
                    }
                    missing.add(message);
                }
            }
            if (missing != null) {
                downloadBodies(missing);
            }
        }
    }

    @Override
    public void onPause() {
        // Sends the same 11 code that setFolderSelected sends when folders leave the selection. onResume
        // sends 10 for them coming back.
        app.postEvent(11, getOpenFolders());
        super.onPause();
    }

    /**
     * Announces the open folders again with event 10.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.postEvent(10, getOpenFolders());
    }

    /**
     * The active message's row id survives recreation; onCreate turns it into the activeMessageId
     * argument.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DbObject active = activeMessage;
        if (active != null) {
            outState.putLong("activeMsgId", active.rowId);
        }
    }

    /**
     * Hooks the preview checkbox, refreshes titles and bars, registers for app events and starts
     * loading. Global search rebuilds its search bar and restores the last text; setting the text
     * fires the watcher, which runs the search again. A conversation list syncs through
     * ThreadSyncer. Other modes run ActiveMessageSyncer the first time and a full sync later.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((CheckBox) getView().findViewById(2131296750)).setOnCheckedChangeListener((button, checked) -> onPreviewToggled(button, checked));
        updateTitle();
        updateSubtitle();
        refreshList();
        // A body still marked as loading is requested again.
        if (previewVisible && messageView.loadingBody) {
            reloadActiveBody();
        }
        // Removed again in onStop.
        app.addListener(this);
        switch (listMode) {
            case 0:
                break;
            case 3:
                createSearchBar();
                String text = this.pendingSearch;
                if (text != null) {
                    searchBar.searchEdit.setText(text);
                    EditText edit = searchBar.searchEdit;
                    edit.setSelection(edit.getText().length());
                }
                break;
            case 5:
                startFullSync();
                break;
            default:
                if (!initialSyncStarted) {
                    initialSyncStarted = true;
                    new ActiveMessageSyncer().execute2();
                } else {
                    startFullSync();
                }
                break;
        }
        updateActionBar();
        app.postFlag(30, false);
    }

    /**
     * When marking ends, the context bar stays only for an active message, and the preview toggle
     * returns.
     */
    @Override
    protected void onCommandModeEnded() {
        super.onCommandModeEnded();
        if (activeMessage == null) {
            closeContextBar();
        } else {
            refreshList();
        }
        View checkBox = this.previewCheckBox;
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the sync, unregisters and lets the open folders upload. A single-folder list also
     * clears hasRecent and, in the background, bit 1024 on every listed message; the collection is
     * a fresh list made here.
     */
    @Override
    public void onStop() {
        super.onStop();
        MessageSyncer current = this.syncer;
        if (current != null) {
            current.stop();
        }
        app.removeListener(this);
        leaveFolders();
        if (listMode == 1) {
            if (folder.getStatsObject().hasRecent) {
                folder.getStatsObject().hasRecent = false;
            }
            Collection messages = getAllMessages();
            if (!messages.isEmpty()) {
                AppUtils.runInBackgroundNamed(() -> Message2.updateFlagsOfMessages(messages, 0, 1024, false), "Clear recent flag");
            }
        }
    }

    /**
     * Moves the preview to the next or previous row, wrapping around at either end. The list
     * scrolls smoothly to two rows past the target; a wrap jumps instead. At row 5 going forward
     * the target is 6 and the scroll goes to 7; at the last row going forward it goes to row 0.
     */
    void selectNext(boolean forward) {
        if (previewVisible) {
            MailMessage message = activeMessage;
            if (message != null) {
                int position = indexOfEntry(message);
                int target = 0;
                boolean smooth = true;
                int scrollTo;
                if (!forward) {
                    int previous = position - 1;
                    if (previous < 0) {
                        scrollTo = entries.size() - 1;
                        smooth = false;
                        target = scrollTo;
                    } else {
                        scrollTo = position - 2;
                        target = previous;
                    }
                } else {
                    int next = position + 1;
                    if (next >= entries.size()) {
                        scrollTo = 0;
                        smooth = false;
                    } else {
                        scrollTo = position + 2;
                        target = next;
                    }
                }
                setActiveMessage(((MessageEntry) entries.get(target)).getMessage());
                if (smooth) {
                    listView.smoothScrollToPosition(scrollTo);
                    return;
                }
                listView.setSelection(scrollTo);
            }
        }
    }

    /**
     * Finds the retained preview fragment or adds a new one, wires the views and sets up the
     * two-pane toolbar. The preview's layout params are read here, before animatePreview can move
     * the container. A hidden preview starts GONE along with its placeholder.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getFragmentManager();
        if ((messageView = (MessageViewFragment) fm.findFragmentById(2131296630)) == null) {
            Bundle args = new Bundle();
            args.putBoolean("useSwLayer", true);
            messageView = new MessageViewFragment(args);
            fm.beginTransaction().add(2131296630, messageView).commit();
        }
        (actionBarContainer = (ViewGroup) view.findViewById(2131296641)).setVisibility(View.GONE);
        (secondaryContainer = (ViewGroup) view.findViewById(2131296802)).setVisibility(View.GONE);
        previewLayoutParams = (previewContainer = (ViewGroup) view.findViewById(2131296631)).getLayoutParams();
        previewPlaceholder = view.findViewById(2131296816);
        (previewCheckBox = (CheckBox) view.findViewById(2131296750)).setChecked(previewVisible);
        if (!previewVisible) {
            previewContainer.setVisibility(View.GONE);
            View placeholder = previewPlaceholder;
            if (placeholder != null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        updateEmptyText();
        if (twoPane) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setMaxWidthForTitle(0.4F);
            toolbar.setMaxWidthForCustomView(0.4F);
            // In landscape the progress view lives in the toolbar's custom view; otherwise a stub
            // in the layout is inflated.
            View progress = landscape ? toolbar.setCustomViewLayout(2131492907) : ((ViewStub) view.findViewById(2131296913)).inflate();
            progressHolder = new ProgressHolder(progress, folder);
        } else {
            toolbar.setIcon(2131165487);
        }
        // A restored active message needs the context bar.
        if (activeMessage != null) {
            ensureContextBar();
        }
        listView.requestFocus();
    }

    /**
     * Ignored when there is no view or no empty view.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        View view = getView();
        if (view != null) {
            TextView empty = (TextView) view.findViewById(android.R.id.empty);
            if (empty != null) {
                empty.setText(text);
            }
        }
    }

    /**
     * With the preview open, a click on another row only activates it. Otherwise a normal message
     * opens in MessageViewActivity with the row ids of the whole list for paging, and a draft or a
     * message in a virtual folder opens in compose with action 4.
     */
    @Override
    protected void onEntryClick(MessageEntry entry, View view) {
        MailMessage message = entry.getMessage();
        if (previewVisible && activeMessage != message) {
            setActiveMessage(message);
            refreshEntry(entry);
            return;
        }
        if (!message.isDraft() && !message.getFolder().isVirtual()) {
            Intent intent = new Intent(getActivity(), MessageViewActivity.class);
            ArrayList ids = new ArrayList<>(entries.size() * 10 / 8);
            synchronized (this) {
                EntryIterator it = entryIterator();
                while (it.hasNext()) {
                    Message2 m = it.next().getMessageItem();
                    // The id list leaves out deleted messages and, unless shown, hidden ones, but
                    // always keeps the clicked message; children of collapsed threads are
                    // included.
                    if (m != message && (m.isHidden() && !showHidden || m.isDeleted())) {
                        continue;
                    }
                    ids.add(m.rowId);
                }
            }
            long[] idArray = new long[ids.size()];
            for (int i = 0; i < idArray.length; i++) {
                idArray[i] = (Long) ids.get(i);
            }
            Bundle bundle = MessageViewActivity.createArgs(message.rowId, idArray);
            bundle.putBoolean("fromMsgList", true);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        // A toast is shown when startCompose returns true.
        if (ComposeActivity.startCompose(message.getAccount(), getActivity(), message, 4)) {
            app.showToastResource(2131820724);
        }
    }

    /**
     * With marks, the selection items go into a command-mode popup inside the context bar, created
     * on the first mark, the marked count is shown and the preview toggle hides. Without marks,
     * the popup is dismissed and the context bar shows selection items for the active message, or
     * closes when there is none.
     */
    @Override
    protected void refreshList() {
        if (!markedItems.isEmpty()) {
            ActionItemBar.ItemList items = buildSelectionItems();
            ActionItemBar bar = this.actionMode;
            if (bar == null) {
                ensureContextBar();
                (this.actionMode = new CommandModePopup(contextBar, items, markingCallback)).setCustomViewLayout(2131492918);
            } else {
                bar.setItems(items);
            }
            ((TextView) this.actionMode.getCustomView().findViewById(2131296698)).setText(String.valueOf(markedItems.size()));
            previewCheckBox.setVisibility(View.GONE);
            return;
        }
        CommandModePopup bar = this.actionMode;
        if (bar != null) {
            bar.dismiss2();
        }
        if (activeMessage != null) {
            contextBar.setItems(buildSelectionItems());
        } else {
            closeContextBar();
        }
        previewCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * A pending action on the message runs instead of anything else; otherwise the message's
     * conversation opens, except inside one.
     */
    @Override
    protected void onEntryTap(MessageEntry entry, View view) {
        MailMessage message = entry.getMessage();
        PendingAction action = message.getPendingAction();
        if (action != null) {
            action.execute();
            return;
        }
        if (listMode != 5) {
            openConversation(message, showHidden);
        }
    }

    /**
     * Marking a collapsed thread also marks or unmarks its hidden children, each added to or
     * removed from markedItems; the recursive call covers nested collapsed threads.
     */
    @Override
    protected void onMarkChanged(MessageEntry entry, boolean checked) {
        super.onMarkChanged(entry, checked);
        ListItem.ViewHolder holder = findViewHolder(entry.getMessage());
        if (holder != null) {
            holder.itemView.invalidate();
        }
        if (entry.hasChildren() && !entry.isExpanded()) {
            Iterator iterator = entry.iterateChildren();
            while (iterator.hasNext()) {
                MessageEntry child = (MessageEntry) iterator.next();
                if (child.isMarked() != checked) {
                    child.setMarked(checked);
                    if (checked) {
                        markedItems.add(child);
                    } else {
                        markedItems.remove(child);
                    }
                    onMarkChanged(child, checked);
                    refreshList();
                }
            }
        }
    }

    /**
     * Handles list shortcuts and returns whether the key was used. While the search bar is open
     * only key 84 is handled, and it closes the bar.
     */
    public boolean handleKeyDown(int keyCode) {
        SearchBar bar = this.searchBar;
        if (bar != null && keyCode != 84) {
            return false;
        }
        MessageEntry selected = (MessageEntry) listView.getSelectedItem();
        MailMessage message = getCurrentMessage();
        switch (keyCode) {
            // Key 21 collapses an expanded selected thread, or moves the selection to the parent
            // of a child row.
            case 21:
                if (selected != null) {
                    if (selected.isExpanded()) {
                        toggleFolder(selected);
                        return true;
                    }
                    if (selected.indentLevel > 0) {
                        listView.setSelection(entries.indexOf(selected.parent));
                        return true;
                    }
                }
                return false;
            // Key 22 expands a collapsed selected thread; on an already expanded thread it passes
            // key 20 to the list view.
            case 22:
                if (selected != null && selected.hasChildren()) {
                    if (!selected.isExpanded()) {
                        toggleFolder(selected);
                        return true;
                    }
                    KeyEvent event = new KeyEvent(0, 20);
                    listView.onKeyDown(20, event);
                    return true;
                }
                return false;
            // Keys 24 and 25 move the preview backward or forward when config flag 64 is on and
            // messageView.isTtsActive() is false; handleKeyUp swallows their release under the
            // same flag.
            case 24:
            case 25:
                if (app.config.hasFlag(64) && !messageView.isTtsActive()) {
                    selectNext(keyCode == 25);
                    return true;
                }
                return false;
            case 29:
            case 45:
            case 92:
            case 93: {
                // page up / page down
                int first = listView.getFirstVisiblePosition();
                // page is last minus first; keys 45 and 92 scroll back by it, 29 and 93 forward.
                // With rows 10 to 20 visible, forward asks for row 30 while keeping row 20 on
                // screen.
                int last = listView.getLastVisiblePosition();
                int page = last - first;
                if (page > 0) {
                    if (keyCode != 45 && keyCode != 92) {
                        listView.smoothScrollToPosition(page + last, last);
                    } else {
                        listView.smoothScrollToPosition(first - page, first);
                    }
                }
                return true;
            }
            case 34:
            case 40:
            case 46:
                // Reply keys need a current message with a body that is not a draft: 34 uses
                // compose action 2, 40 action 3 when canReplyAll allows it, and every other case
                // action 1.
                if (message != null && message.hasBody() && !message.isDraft()) {
                    AbstractFolder account = message.getAccount();
                    if (keyCode == 34) {
                        new ComposeAction(account, message, 2).run();
                    } else if (keyCode == 40 && message.canReplyAll()) {
                        new ComposeAction(account, message, 3).run();
                    } else {
                        new ComposeAction(account, message, 1).run();
                    }
                    return true;
                }
                return false;
            // Key 33 shows the headers of the current message.
            case 33:
                if (message != null) {
                    new MessageHeadersAction(this, message).run();
                    return true;
                }
                return false;
            // Keys 35 and 36 toggle flag and hidden state through the same actions as the menus,
            // so the selection-bar pairing changes too.
            case 35: {
                SelectionState state = createSelectionState();
                if (flagAction.isAvailable(state)) {
                    flagAction.run();
                } else if (unflagAction.isAvailable(state)) {
                    unflagAction.run();
                }
                return true;
            }
            case 36: {
                SelectionState state = createSelectionState();
                if (hideAction.isAvailable(state)) {
                    hideAction.run();
                } else if (unhideAction.isAvailable(state)) {
                    unhideAction.run();
                }
                return true;
            }
            // Key 42 composes in the account of a single-folder list.
            case 42:
                if (listMode == 1) {
                    new ComposeActivity.ComposeAction(folder.getAccount(), getActivity(), null, 0).run();
                    return true;
                }
                return false;
            // Key 44 flips the preview checkbox, whose listener animates the pane.
            case 44: {
                CompoundButton checkBox = this.previewCheckBox;
                checkBox.setChecked(!checkBox.isChecked());
                return true;
            }
            // Key 49 on a synced single folder calls setExpanded(true) when it is idle and
            // refresh() while it is in progress.
            case 49:
                if (listMode == 1 && folder.isSynced()) {
                    if (!folder.isProgress()) {
                        folder.setExpanded(true);
                    } else {
                        folder.refresh();
                    }
                    return true;
                }
                return false;
            // Key 51 toggles the preview's narrow view.
            case 51: {
                MessageViewFragment fragment = messageView;
                if (fragment != null) {
                    fragment.toggleNarrowView();
                }
                return true;
            }
            // Key 62 toggles the mark on the selected row, keeping markedItems in step.
            case 62:
                if (selected != null) {
                    boolean checked = selected.isMarked();
                    selected.setMarked(!checked);
                    refreshEntry(selected);
                    if (!checked) {
                        markedItems.add(selected);
                    } else {
                        markedItems.remove(selected);
                    }
                    refreshList();
                    return true;
                }
                return false;
            // Key 67 deletes or undeletes like the delete button.
            case 67: {
                SelectionState state = createSelectionState();
                if (deleteAction.isAvailable(state)) {
                    deleteAction.run();
                } else if (undeleteAction.isAvailable(state)) {
                    undeleteAction.run();
                }
                return true;
            }
            // Key 84 drops marks and opens or closes the search bar.
            case 84: {
                clearMarks();
                SearchBar current = this.searchBar;
                if (current == null) {
                    createSearchBar();
                } else {
                    current.close();
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Consumes the release of keys 24 and 25 while flag 64 lets them navigate; key 82 opens the
     * toolbar overflow, returning true only if performOverflowClick does.
     */
    public boolean handleKeyUp(int keyCode) {
        if (keyCode != 24 && keyCode != 25) {
            if (keyCode == 82 && toolbar.performOverflowClick()) {
                return true;
            }
        } else if (app.config.hasFlag(64)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the preview when the active message's entry leaves the list.
     */
    public void onEntryRemoved(MessageEntry entry) {
        if (entry.getMessageItem() == activeMessage) {
            clearActiveMessage();
        }
    }

    /**
     * Finds a top-level row by row id rather than by object, since message objects get replaced by
     * reloads; the search runs from the end. Children of collapsed threads are not found.
     */
    @Override
    public int indexOfEntry(Object item) {
        if (item instanceof Message2) {
            long id = ((Message2) item).rowId;
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (((MessageEntry) entries.get(i)).getMessageItem().rowId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected int getItemTypeCount() {
        // every row is a MessageEntry
        return 1;
    }

    @Override
    protected int getChoiceMode() {
        return 1;
    }

    public ForegroundColorSpan getHighlightSpan() {
        // The color is read once from the theme, at index 14 of R.styleable.ThemeAttrs. 0 means not yet
        // read.
        if (highlightColor == 0) {
            TypedArray array = getActivity().getTheme().obtainStyledAttributes(R.styleable.ThemeAttrs);
            // -1 is the fallback when the theme lacks the attribute.
            highlightColor = array.getColor(14, -1);
            array.recycle();
        }
        return new ForegroundColorSpan(highlightColor);
    }

    /**
     * True for combined folders and global search.
     */
    boolean isMultiFolder() {
        int mode = listMode;
        return mode == 2 || mode == 3;
    }

    /**
     * Dispatches app events. 2: a virtual folder shown here closes the list once its stats report
     * no messages. 21: full resync. 15 to 18: for this folder, the progress holder and action bar
     * refresh; for a message in a listed folder, its row redraws. 100: flag changes. 101 and 102:
     * messages added or removed in a listed folder. 103: one message reloaded.
     */
    @Override
    public void onItemChanged(int what, Object o) {
        if (what == 2) {
            Folder2 f = (Folder2) o;
            if (f.isVirtual() && f == folder && !f.getStatsObject().hasMessages()) {
                closeSelf();
            }
            return;
        }
        if (what == 21) {
            resync();
            return;
        }
        switch (what) {
            case 15:
            case 16:
            case 17:
            case 18:
                if (o == folder) {
                    ProgressHolder holder = progressHolder;
                    if (holder != null) {
                        holder.refresh();
                    }
                    updateActionBar();
                    return;
                }
                if (o instanceof MailMessage && isSelectedFolder(((MailMessage) o).getFolder())) {
                    refreshEntry(findEntry(o));
                    return;
                }
                break;
            case 100: {
                ParentedList.Changed changed = (ParentedList.Changed) o;
                if (!isSelectedFolder(changed.folder)) {
                    break;
                }
                // Flags are copied into the listed message objects. A message whose hidden state
                // flipped while hidden ones are not shown must appear or vanish, and an id not in
                // the list has no row, so either case starts a full sync; the rest just redraw.
                synchronized (this) {
                    boolean resyncNeeded = false;
                    EntryIterator it = entryIterator();
                    // A single change is matched by a direct walk.
                    if (changed.size() == 1) {
                        Message2 update = (Message2) changed.get(0);
                        while (true) {
                            if (it.hasNext()) {
                                MessageEntry entry = it.next();
                                Message2 message = entry.getMessageItem();
                                if (update.rowId != message.rowId) {
                                    continue;
                                }
                                boolean wasHidden = message.isHidden();
                                if (message != update) {
                                    message.copyFlagsFrom(update);
                                }
                                if (showHidden || message.isHidden() == wasHidden) {
                                    refreshEntry(entry);
                                    break;
                                }
                            }
                            resyncNeeded = true;
                            break;
                        }
                    } else {
                        // Several changes go through a map by row id; matched ids are removed so
                        // the walk stops once all are found, and leftovers force a resync. After a
                        // resync is needed, rows are no longer redrawn one by one.
                        Map byId = new HashMap<>();
                        for (int i = 0; i < changed.size(); i++) {
                            DbObject message = (Message2) changed.get(i);
                            byId.put(message.rowId, message);
                        }
                        while (it.hasNext()) {
                            MessageEntry entry = it.next();
                            Message2 message = entry.getMessageItem();
                            Message2 update = (Message2) byId.remove(Long.valueOf(message.rowId));
                            if (update != null) {
                                boolean wasHidden = message.isHidden();
                                if (message != update) {
                                    message.copyFlagsFrom(update);
                                }
                                if (!showHidden && message.isHidden() != wasHidden) {
                                    resyncNeeded = true;
                                } else if (!resyncNeeded) {
                                    refreshEntry(entry);
                                }
                                if (byId.isEmpty()) {
                                    break;
                                }
                            }
                        }
                        if (!byId.isEmpty()) {
                            resyncNeeded = true;
                        }
                    }
                    if (resyncNeeded) {
                        startFullSync();
                    }
                }
                return;
            }
            case 101: {
                ParentedList.Added added = (ParentedList.Added) o;
                if (isSelectedFolder(added.folder)) {
                    AppUtils.logDebug("New messages created: %d", added.size());
                    handleMessageChange(what, o);
                    return;
                }
                break;
            }
            case 102: {
                ParentedList.Removed removed = (ParentedList.Removed) o;
                if (isSelectedFolder(removed.folder)) {
                    AppUtils.logDebug("Messages removed: %d", removed.size());
                    handleMessageChange(what, o);
                    return;
                }
                break;
            }
            case 103: {
                Message2 updated = (Message2) o;
                if (isSelectedFolder(updated.getFolder())) {
                    synchronized (this) {
                        EntryIterator it = entryIterator();
                        while (it.hasNext()) {
                            MessageEntry entry = it.next();
                            if (entry.getMessage().rowId != updated.rowId) {
                                continue;
                            }
                            // The message is reread from the database and replaces the entry's
                            // item; if it is the active message, the reference is swapped and the
                            // body reloaded without going through setActiveMessage.
                            MailMessage loaded = app.loadMessage(updated.rowId);
                            if (loaded != null) {
                                entry.setMessage(loaded);
                                refreshEntry(entry);
                                DbObject active = activeMessage;
                                if (active != null && active.rowId == updated.rowId) {
                                    activeMessage = loaded;
                                    reloadActiveBody();
                                }
                            }
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        twoPane = activity instanceof MessageListActivity;
    }

    /**
     * Reads the arguments and decides listMode and selectedFolders, then builds folderFilter and
     * the icon loaders, both of which depend on the mode. The instance is retained across
     * recreation, so its fields and running syncers stay with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        previewVisible = app.getSettingsPrefs().getBoolean("showPreview", true);
        markingCallback = new ListBarListener();
        Bundle args = getArguments();
        // Without arguments a release build logs and stops, leaving mode 0; a debug build falls
        // back to createDefaultArgs.
        if (args == null) {
            if (!app.isDebugBuild()) {
                AppUtils.logError("No arguments");
                return;
            }
            args = createDefaultArgs(app);
        }
        // After recreation showHidden and the active message come from the saved state; otherwise
        // showHidden comes from the arguments.
        if (savedInstanceState != null) {
            showHidden = savedInstanceState.getBoolean("showHidden", showHidden);
            long msgId = savedInstanceState.getLong("activeMsgId");
            if (msgId != 0L) {
                // The active message saved by onSaveInstanceState comes back under the argument key that
                // ActiveMessageSyncer reads.
                args.putLong("activeMessageId", msgId);
            }
        } else {
            showHidden = args.getBoolean("showHidden", showHidden);
        }
        // Global search lists every folder of every account.
        if (args.getBoolean("globalSearch")) {
            listMode = 3;
            for (Account account : (Collection<Account>) app.getAccounts(false)) {
                Iterator iterator = account.collectFolders(null).iterator();
                while (iterator.hasNext()) {
                    DbObject f = (Folder2) iterator.next();
                    selectedFolders.put(f.rowId, f);
                }
            }
        } else {
            // Several ids make a combined list under the unified folder; ids that no longer exist
            // are skipped.
            long[] folderIds = args.getLongArray("folderDbIds");
            if (folderIds != null) {
                folder = app.getUnifiedFolder();
                listMode = 2;
                for (long id : folderIds) {
                    Folder2 f = app.findFolderById(id);
                    if (f != null) {
                        selectedFolders.put(id, f);
                    }
                }
            } else {
                long folderId = args.getLong("folderDbId", 0L);
                Folder2 f = app.findFolderById(folderId);
                folder = f;
                // An AccountsFolder expands to its member folders.
                if (f instanceof AccountsFolder) {
                    listMode = 2;
                    Iterator iterator = ((AccountsFolder) f).getFolders().iterator();
                    while (iterator.hasNext()) {
                        DbObject child = (Folder2) iterator.next();
                        selectedFolders.put(child.rowId, child);
                    }
                } else if (f != null) {
                    // A plain folder gives mode 1, or mode 5 with a conversation id; showAccount
                    // lists every folder of its account instead.
                    if (!args.getBoolean("showAccount")) {
                        selectedFolders.put(folder.rowId, folder);
                        long msgId = args.getLong("conversationMsgId");
                        if (msgId != 0L) {
                            listMode = 5;
                            conversationMsgId = msgId;
                        } else {
                            listMode = 1;
                        }
                    } else {
                        listMode = 4;
                        Iterator iterator = folder.getAccount().collectFolders(null).iterator();
                        while (iterator.hasNext()) {
                            DbObject child = (Folder2) iterator.next();
                            selectedFolders.put(child.rowId, child);
                        }
                    }
                } else {
                    // An unknown id shows a toast and closes the list.
                    app.showToast(String.format(Locale.US, "Folder id %d doesn't exist", Long.valueOf(folderId)));
                    closeSelf();
                }
            }
        }
        updateFolderFilterText();
        setupImageLoaders();
    }

    /**
     * Upgrades the visible rows plus five on each side to full messages. The row count is the list
     * height divided by a dimension resource, plus one: 1200 px over 100 px gives 13, so with row
     * 40 first the range is 35 to 58, capped at the list size.
     */
    public void loadVisibleEntries() {
        ListView list = this.listView;
        if (list != null && list.getChildCount() != 0) {
            int height = this.listView.getHeight();
            if (height != 0) {
                int first = this.listView.getFirstVisiblePosition();
                int visible = height / getResources().getDimensionPixelSize(2131100489) + 1;
                loadEntriesRange(Math.max(0, first - 5), Math.min(entries.size(), first + visible + 5));
            }
        }
    }

    /**
     * Bar item that decides for itself whether it applies to a selection; the default offers it
     * always, which the debug items rely on.
     */
    abstract static class ConditionalAction extends ActionItemBar.RunnableItem {
        protected ConditionalAction(int titleId, int iconId) {
            super(titleId, iconId);
        }

        boolean isAvailable(SelectionState state) {
            return true;
        }

        protected ConditionalAction(String title, int iconId) {
            super(title, iconId);
        }
    }

    /**
     * Mark submenu: lists the available members of actions in array order; with marks, a count
     * spacer goes first, or second when check-all is shown.
     */
    private final class SelectionMenu extends ActionItemBar.SubmenuItem {
        private final ConditionalAction checkAllAction = new ConditionalAction(2131820596, 2131165359) {
            @Override
            boolean isAvailable(SelectionState state) {
                // Compares against top-level rows only.
                return markedItems.size() != entries.size();
            }

            @Override
            public void run() {
                rebuildMarkedItems();
            }
        };
        private final ConditionalAction markReadAction = new SelectableAction(2131820607, 2131165627) {
            @Override
            boolean isAvailable(SelectionState state) {
                return state.readCount != state.totalCount;
            }

            @Override
            public void run() {
                select(markUnreadAction);
                // Mask 1040 covers bits 16 and 1024, so marking read sets bit 16 and clears bit
                // 1024 in one update.
                setFlagsOnSelected(16, 1040);
            }
        };
        private final ConditionalAction markUnreadAction = new SelectableAction(2131820609, 2131165628) {
            @Override
            boolean isAvailable(SelectionState state) {
                return state.readCount != 0;
            }

            @Override
            public void run() {
                select(markReadAction);
                // Clears bit 16 only.
                setFlagsOnSelected(0, 16);
            }
        };
        private final ConditionalAction[] actions = {checkAllAction, hideAction, unhideAction, markReadAction, markUnreadAction, flagAction, unflagAction};

        @Override
        public ActionItemBar.ItemList getSubmenu() {
            ActionItemBar.ItemList items = new ActionItemBar.ItemList();
            SelectionState state = createSelectionState();
            for (ConditionalAction action : actions) {
                if (action.isAvailable(state)) {
                    items.add(action);
                }
            }
            if (markedItems.isEmpty()) {
                scrollToActive(false);
                return items;
            }
            items.add(checkAllAction.isAvailable(state) ? 1 : 0, new ActionItemBar.SpacerItem(String.valueOf(markedItems.size()), 2131165359));
            return items;
        }

        /**
         * Runs while the fragment's fields are initialised; the pending id may be either title of
         * a pair and selects that whole pair.
         */
        private SelectionMenu() {
            super(2131820852, 2131165626);
            switch (pendingMenuId) {
                case 2131820607:
                case 2131820609:
                    primaryAction = markReadAction;
                    secondaryAction = markUnreadAction;
                    return;
                case 2131820657:
                case 2131821143:
                    primaryAction = flagAction;
                    secondaryAction = unflagAction;
                    return;
                case 2131820789:
                case 2131821202:
                    primaryAction = hideAction;
                    secondaryAction = unhideAction;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Search UI and the state of one search session. In global search it is a toolbar with up
     * navigation; elsewhere a command-mode popup. Each text change starts a new search and
     * clearing the text ends it. savedEntries keeps the pre-search list's entries by row id, so
     * each search and the final resync reuse those objects.
     */
    private class SearchBar extends ActionItemBar.ItemListenerAdapter {
        /**
         * First visible row before the search, restored when it ends.
         */
        private int savedPosition;
        SearchSyncer searchSyncer;
        private Map savedEntries;
        private final ActionItemBar.CheckableItem[] flagItems = new ActionItemBar.CheckableItem[3];
        final ActionItemBar bar;
        final TextView countView;
        final View clearButton;
        final EditText searchEdit;
        private ActionItemBar filterBar;

        SearchBar() {
            createFlagItems();
            // A boolean resource decides whether the field toggles share the search bar or get
            // their own bar in secondaryContainer.
            boolean flagsInOwnBar = getResources().getBoolean(2130968582);
            ActionItemBar.ItemList items = new ActionItemBar.ItemList();
            if (!flagsInOwnBar) {
                items.addAll(Arrays.asList(flagItems));
            }
            FragmentActivity activity = MessageListFragment.this.getActivity();
            if (listMode == 3) {
                ToolbarPopup popup = new ToolbarPopup(activity, null, this);
                popup.setIcon(2131165638);
                popup.setDisplayHomeAsUpEnabled(true);
                this.bar = popup;
            } else {
                this.bar = new CommandModePopup(activity, null, this);
            }
            this.bar.setItems(items);
            if (!flagsInOwnBar) {
                this.bar.setItemLayoutMode(0);
            }
            View view = this.bar.setCustomViewLayout(2131493072);
            countView = (TextView) view.findViewById(2131296699);
            clearButton = view.findViewById(2131296773);
            clearButton.setOnClickListener(v -> onClearClicked(v));
            clearButton.setVisibility(View.GONE);
            searchEdit = (EditText) view.findViewById(2131296488);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    applySearchText(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
            if (flagsInOwnBar) {
                secondaryContainer.setVisibility(View.VISIBLE);
                (filterBar = new ActionItemBar(activity, secondaryContainer, new ActionItemBar.ItemList(flagItems), this)).setUseRemainingWidth(true);
                filterBar.setItemLayoutMode(1);
            }
            AppUtils.focusAndShowKeyboard(searchEdit);
        }

        /**
         * Ends the current search if one ran: stops it, forgets the pending text and restores the
         * scroll position. Global search has no list behind it, so it empties and clears the
         * preview; other modes resync with the saved entries.
         */
        private void finishSearch(boolean closing) {
            SearchSyncer current = searchSyncer;
            if (current != null) {
                current.stop();
                // Cleared before startSync below, so isSearching() is false there and a real list
                // sync runs instead of another search.
                searchSyncer = null;
                pendingSearch = null;
                pendingSearchFlags = 0;
                if (listMode == 3) {
                    entries.clear();
                }
                ListView list = listView;
                if (list != null) {
                    list.setSelection(savedPosition);
                    clearButton.setVisibility(View.GONE);
                }
                if (listMode == 3) {
                    clearActiveMessage();
                } else {
                    startSync(savedEntries);
                }
                if (listView != null) {
                    updateEmptyText();
                    notifyDataChanged();
                }
                savedEntries = null;
            }
        }

        private void clearSearchText() {
            if (searchEdit.length() > 0) {
                searchEdit.setText("");
            }
        }

        /**
         * In global search the bar is not dismissed here; in the other modes it is. searchBar is
         * cleared before finishSearch runs.
         */
        private void close() {
            if (listMode != 3) {
                bar.dismiss2();
            }
            ActionItemBar filters = filterBar;
            if (filters != null) {
                filters.dismiss2();
                filterBar = null;
            }
            searchBar = null;
            Activity activity = MessageListFragment.this.getActivity();
            if (activity != null) {
                AppUtils.hideKeyboard(activity.getWindow());
            }
            finishSearch(true);
        }

        /**
         * Starts a search for text lowercased by normalizeLower, after stopping the previous
         * search and any list syncer. The first search of a session saves the list state, which
         * needs the new syncer because its entry map becomes savedEntries. The result handler
         * shows a count such as 12x, records text and field mask, and shows a no-match text on
         * zero results.
         */
        private void startSearch(String text) {
            String normalized = AppUtils.normalizeLower(text);
            SearchSyncer current = searchSyncer;
            if (current != null) {
                current.stop();
            }
            if (syncer != null) {
                syncer.stop();
            }
            setEmptyText(app.getString(2131821125));
            searchSyncer = new SearchSyncer(savedEntries, filterFlags, normalized) {
                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    countView.setText(matchCount + "x");
                    pendingSearch = searchText;
                    pendingSearchFlags = searchMask;
                    if (matchCount == 0) {
                        setEmptyText(app.getString(2131820991));
                    }
                }
            };
            if (savedEntries == null) {
                beginSearch();
            }
            searchSyncer.execute2();
        }

        /**
         * savedEntries is the map FullSyncer built from the rows on screen.
         */
        private void beginSearch() {
            savedEntries = searchSyncer.entriesById;
            savedPosition = listView.getFirstVisiblePosition();
            clearButton.setVisibility(View.VISIBLE);
            countView.setText(null);
        }

        private void onClearClicked(View view) {
            clearSearchText();
        }

        /**
         * Empty text ends the search.
         */
        private void applySearchText(CharSequence text) {
            if (text.length() < 1) {
                finishSearch(false);
                return;
            }
            startSearch(text.toString());
        }

        @Override
        public void onNavigateUp() {
            closeSelf();
        }

        @Override
        public void onCommandClosed() {
            close();
            secondaryContainer.setVisibility(View.GONE);
        }

        /**
         * Builds the three field toggles with flags 1, 2 and 4; each uses its itemId as the mask
         * it changes in filterFlags. If the last field is turned off, every other field is turned
         * back on, so with only bit 1 on, unchecking it leaves 2 | 4 = 6. A running search
         * restarts with the new mask.
         */
        void createFlagItems() {
            for (int i = 0; i < 3; i++) {
                int flag = 1 << i;
                ActionItemBar.CheckableItem item = new ActionItemBar.CheckableItem(filterMenuIds[i], 0, flag) {
                    @Override
                    protected void onCheckedChanged(boolean checked) {
                        int mask = itemId;
                        filterFlags = filterFlags & ~mask;
                        if (checked) {
                            filterFlags = mask | filterFlags;
                        }
                        if (filterFlags == 0) {
                            // at least one search field stays enabled
                            for (ActionItemBar.CheckableItem other : flagItems) {
                                if (other != this) {
                                    filterFlags = filterFlags | other.itemId;
                                    if (filterBar != null) {
                                        filterBar.setCheckedItem(other, true);
                                    } else {
                                        bar.setCheckedItem(other, true);
                                    }
                                }
                            }
                        }
                        if (searchSyncer != null) {
                            restartSearch();
                        }
                    }
                };
                // Starts from filterFlags, which outlives each search bar.
                item.checked = (flag & filterFlags) != 0;
                item.dismissOnClick = false;
                flagItems[i] = item;
            }
        }

        boolean isSearching() {
            return searchSyncer != null;
        }

        void restartSearch() {
            startSearch(searchSyncer.searchText);
        }

        /**
         * With toggles in this bar they are put before every new item list; with a separate filter
         * bar, the first item gets wrapBefore instead.
         */
        void setItems(ActionItemBar.ItemList items) {
            if (filterBar == null) {
                items.addAll(0, Arrays.asList(flagItems));
            } else if (!items.isEmpty()) {
                ((ActionItemBar.BarItem) items.get(0)).wrapBefore = true;
            }
            bar.setItems(items);
        }
    }

    /**
     * Clears marks before the compose starts.
     */
    private class ComposeAction extends ComposeActivity.ComposeAction {
        ComposeAction(AbstractFolder account, MailMessage message, int action) {
            super(account, MessageListFragment.this.getActivity(), message, action);
        }

        @Override
        public void run() {
            clearMarks();
            super.run();
        }
    }

    /**
     * Counts over a selection that decide item availability. With 3 selected messages of which 1
     * is flagged, flaggedCount is 1, so flag (1 < 3) and unflag (1 > 0) are both available.
     * singleMessage is set only for a one-message selection, loading the full message by row id
     * when the item is a lighter Message2.
     */
    static class SelectionState {
        int hiddenCount;
        int flaggedCount;
        int readCount;
        int withBodyCount;
        int deletedCount;
        int totalCount;
        MailMessage singleMessage;

        SelectionState(List messages) {
            totalCount = messages.size();
            for (Message2 message : (List<Message2>) messages) {
                count(message);
            }
            if (messages.size() == 1) {
                Message2 message = (Message2) messages.get(0);
                if (message instanceof MailMessage) {
                    singleMessage = (MailMessage) message;
                    return;
                }
                singleMessage = message.getApp().loadMessage(message.rowId);
            }
        }

        private void count(Message2 message) {
            if (message.hasBody()) {
                withBodyCount++;
            }
            if (message.isHidden()) {
                hiddenCount++;
            }
            if (message.isFlagged()) {
                flaggedCount++;
            }
            if (message.isSeen()) {
                readCount++;
            }
            if (message.isDeleted()) {
                deletedCount++;
            }
        }
    }

    /**
     * Callbacks for body downloads and loads started from this list.
     */
    private class BodyCallbacksImpl implements BodyDownloadTask.BodyCallbacks {
        @Override
        public void onBodyReady(Message2 message, QuoteUtils.BodyText body) {
            // The row always redraws; the preview changes only for the active message, and a null
            // body makes the message load its body with these callbacks again.
            refreshEntry(findEntry(message));
            if (message == activeMessage) {
                if (body != null) {
                    messageView.showBody(body);
                } else {
                    activeMessage.loadBody(this);
                }
                updateActionBar();
            }
        }

        @Override
        public void onMissing(Collection messages) {
            // Messages the server no longer has are deleted from the database.
            AppUtils.logDebug("Local messages not found on server " + messages.size());
            deleteMessages(messages, false);
        }

        @Override
        public void onError(String error) {
            messageView.showError(error);
        }
    }

    /**
     * Marking callback installed in onCreate.
     */
    private class ListBarListener extends MarkingEntryList.MarkingCallback {
        private ListBarListener() {
            super();
        }
    }

    /**
     * The no-argument constructor has no owner, so onCreate closes the picker again.
     */
    public static final class FolderPickerFragment extends CheckableFragment {
        /**
         * Maps a folder to 1 when the owner has not selected it and 0 when it has;
         * isCoreItemChecked passes it to collectFolders.
         */
        private final FolderList.Filter folderFilter;
        private final MessageListFragment owner;

        private int unselectedValue(Folder2 f) {
            return !owner.selectedFolders.containsKey(f.rowId) ? 1 : 0;
        }

        @Override
        protected boolean canSelectFolders() {
            return true;
        }

        @Override
        protected void showDialog() {
            super.showDialog();
            dialog.getItemBar().setIcon(Folder2.createFolderIcon(app, true, (byte) 9));
        }

        @Override
        protected boolean isCoreItemChecked(Account account) {
            return !account.collectFolders(folderFilter).isEmpty();
        }

        @Override
        protected boolean isItemChecked(Folder2 f) {
            return owner.selectedFolders.containsKey(f.rowId);
        }

        /**
         * Stops the running syncer first so startFullSync starts a new one rather than flagging it
         * to restart. Checking an account selects only its findConnectedChild folder; unchecking
         * removes every selected folder of it. Subtitle and folderFilter change before the sync,
         * which reads folderFilter and clones selectedFolders.
         */
        @Override
        protected void onCoreItemChecked(Account account, boolean checked) {
            if (owner.syncer != null) {
                owner.syncer.stop();
            }
            if (checked) {
                Folder2 inbox = account.findConnectedChild();
                setFolderSelected(inbox, true);
                rebindEntry(inbox);
            } else {
                for (Folder2 f : (Collection<Folder2>) account.collectFolders(null)) {
                    if (isItemChecked(f)) {
                        setFolderSelected(f, false);
                        rebindEntry(f);
                    }
                }
            }
            owner.updateSubtitle();
            owner.updateFolderFilterText();
            owner.startFullSync();
        }

        /**
         * Same order for one folder: stop, change the selection, redraw the account row, update
         * subtitle and filter, then sync.
         */
        @Override
        protected void onItemChecked(Folder2 f, boolean checked) {
            if (owner.syncer != null) {
                owner.syncer.stop();
            }
            setFolderSelected(f, checked);
            rebindEntry(f.getAccount());
            owner.updateSubtitle();
            owner.updateFolderFilterText();
            owner.startFullSync();
        }

        /**
         * Posts event 10 or 11 for the folder, the same codes onResume and onPause post.
         */
        void setFolderSelected(Folder2 f, boolean selected) {
            if (selected) {
                owner.selectedFolders.put(f.rowId, f);
                app.postEvent(10, Collections.singletonList(f));
                return;
            }
            owner.selectedFolders.remove(Long.valueOf(f.rowId));
            app.postEvent(11, Collections.singletonList(f));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The framework recreates the picker through the no-argument constructor, which leaves
            // owner null.
            super.onCreate(savedInstanceState);
            if (owner == null) {
                AppUtils.popFragment(this);
            }
        }

        public FolderPickerFragment() {
            folderFilter = null;
            owner = null;
        }

        /**
         * folderFilter is bound to this owner's selection.
         */
        private FolderPickerFragment(MessageListFragment owner, Collection accounts) {
            super(owner.app, accounts, owner.app.getString(2131821231), 0, 0);
            this.owner = owner;
            folderFilter = f -> unselectedValue(f);
        }
    }

    /**
     * First load after onStart: forces threaded collection, takes activeMessageId from the
     * arguments, and totals folder statistics from each created entry, merging them into the
     * folder in modes 1 and 2.
     */
    private class ActiveMessageSyncer extends FullSyncer {
        Folder2.FolderStats stats = new Folder2.FolderStats();

        ActiveMessageSyncer() {
            super(null);
            // Sets an empty-list text while results are pending.
            setEmptyText(app.getString(2131820829));
            Bundle args = MessageListFragment.this.getArguments();
            if (args != null) {
                // Replaces the id taken from activeMessage; a missing key reads as 0, which lets
                // scrollToMessage pick an end row.
                startMessageId = args.getLong("activeMessageId");
            }
        }

        @Override
        protected MessageEntry createEntry(long msgId, Cursor cursor) {
            MessageEntry entry = super.createEntry(msgId, cursor);
            if (entry != null) {
                entry.getMessageItem().addToStats(stats);
            }
            return entry;
        }

        @Override
        protected boolean isThreaded() {
            return true;
        }

        @Override
        protected void onPostExecute() {
            int mode = listMode;
            if (mode == 2 || mode == 1) {
                folder.mergeStats(stats);
            }
            super.onPostExecute();
            // In ascending order the list jumps to its end.
            if (app.config.sortOrder.isAscending()) {
                listView.setSelection(entries.size());
            }
        }
    }

    /**
     * Base of every list load. Options are copied when it is constructed: threading, hidden and
     * read filters, and a clone of selectedFolders, so later changes apply only to a new syncer.
     * doInBackground2 queries and optionally threads; onPostExecute swaps the results into
     * entries, keeps the active message and prunes marks.
     */
    abstract class MessageSyncer extends BackgroundTask {
        protected boolean threaded = app.config.sortByThreads;
        protected boolean includeHidden = showHidden;
        protected boolean includeRead = !app.config.showOnlyUnread;
        /**
         * Result list, filled by queryEntries or by a subclass constructor.
         */
        protected final TreeListFragment.EntryList loaded = MessageListFragment.this.new EntryList();
        private final Map folders = (HashMap) selectedFolders.clone();
        /**
         * With one folder, findFolder returns it without a map lookup.
         */
        private final Folder2 singleFolder = folders.size() == 1 ? (Folder2) folders.values().iterator().next() : null;
        protected final SQLiteDatabase db = app.getDatabase();
        /**
         * Row id to make active after the load; starts as the current active message.
         */
        protected long startMessageId;

        MessageSyncer() {
            super("Messages list syncer");
            syncer = this;
            if (activeMessage != null) {
                startMessageId = activeMessage.rowId;
            }
        }

        /**
         * Applies the hidden and unread-only filters.
         */
        private boolean acceptEntry(MessageEntry entry) {
            Message2 message = entry.getMessageItem();
            if (!includeHidden && message.isHidden()) {
                return false;
            }
            return includeRead || !message.isSeen();
        }

        /**
         * Rebuilds reply threads from the loaded rows. Each entry is indexed by its message id,
         * and a reference to an id not seen yet gets a placeholder entry without a message. The
         * last at most 100 references form a chain, each the parent of the next, and the entry
         * goes under the last one: for C with references [A, B] where B is loaded and A is not,
         * placeholder A gets child B and B gets child C. Roots go under a synthetic root, which
         * sorts them and fills loaded.
         */
        private void buildThreads() {
            int capacity = Math.max(loaded.size() * 3, 24);
            Map byMessageId = new HashMap<>();
            List list = new ArrayList<>(capacity);
            for (int i = 0; i < loaded.size(); i++) {
                ((MessageEntry) loaded.get(i)).reset();
            }
            for (int i = 0; i < loaded.size(); i++) {
                MessageEntry entry = (MessageEntry) loaded.get(i);
                if (isCancelled()) {
                    break;
                }
                Message2 message = entry.getMessageItem();
                MessageEntry existing = (MessageEntry) byMessageId.get(entry.messageId);
                boolean duplicate = false;
                // A second real message with an id already taken stays as its own row but is not
                // indexed.
                if (existing != null) {
                    if (existing.getMessageItem() != null) {
                        duplicate = true;
                        existing = null;
                    } else {
                        // placeholder created from a reference gets the real message
                        existing.init(message, entry.messageId, entry.references);
                        // Keeps the expanded state the real entry had.
                        existing.setChecked2(entry.isExpanded());
                    }
                }
                if (existing == null) {
                    list.add(entry);
                    if (!duplicate) {
                        String messageId = entry.messageId;
                        if (messageId != null) {
                            byMessageId.put(messageId, entry);
                        }
                    }
                } else {
                    entry = existing;
                }
                String[] references = entry.references;
                if (references != null) {
                    int length = references.length;
                    // Only the last 100 references are linked; with 130 references, linking starts
                    // at index 30.
                    int index = length > 100 ? length - 100 : 0;
                    MessageEntry previous = null;
                    for (; index < length; index++) {
                        String reference = entry.references[index];
                        MessageEntry referenced = (MessageEntry) byMessageId.get(reference);
                        if (referenced == null) {
                            referenced = new MessageEntry(null, MessageListFragment.this);
                            list.add(referenced);
                            byMessageId.put(reference, referenced);
                        }
                        if (previous != null) {
                            previous.addChild(referenced);
                        }
                        previous = referenced;
                    }
                    if (previous != null) {
                        previous.addChild(entry);
                    }
                }
            }
            if (!isCancelled()) {
                MessageEntry root = new MessageEntry(null, MessageListFragment.this);
                root.indentLevel = -1;
                // Walking backwards while prepending keeps the roots in list order.
                for (int i = list.size(); --i >= 0; ) {
                    MessageEntry entry = (MessageEntry) list.get(i);
                    if (entry.parent == null) {
                        entry.nextSibling = root.firstChild;
                        root.firstChild = entry;
                    }
                }
                try {
                    root.sortThread();
                } catch (StackOverflowError e) {
                    app.showToast("Thread sort failure - stack overflow");
                    return;
                }
                loaded.clear();
                if (root.hasChildren()) {
                    // isThreaded picks collectVisible over collectAll.
                    if (isThreaded()) {
                        root.collectVisible(loaded);
                        return;
                    }
                    root.collectAll(loaded);
                }
            }
        }

        /**
         * Builds an entry from a row of an lc query, reading folderId, msgId and references after
         * the id and flag columns. A row whose folder findFolder does not know gives null and is
         * skipped.
         */
        protected MessageEntry createEntry(long msgId, Cursor cursor) {
            int column = Message2.idFlagsColumns.length;
            Folder2 f = findFolder(cursor.getLong(column));
            if (f == null) {
                return null;
            }
            Message2 message = new Message2(f, cursor);
            String messageId = cursor.getString(column + 1);
            String references = cursor.getString(column + 2);
            return new MessageEntry(message, MessageListFragment.this, messageId, references);
        }

        protected Folder2 findFolder(long folderId) {
            Folder2 f = singleFolder;
            if (f != null) {
                return f;
            }
            return (Folder2) folders.get(folderId);
        }

        protected void onResultsReady() {
        }

        protected boolean isThreaded() {
            return false;
        }

        /**
         * Threading holds the fragment's monitor because it rewrites links of entry objects the
         * list on screen may still hold.
         */
        @Override
        protected void doInBackground2() {
            queryEntries();
            if (!isCancelled() && threaded) {
                synchronized (MessageListFragment.this) {
                    buildThreads();
                }
            }
        }

        @Override
        protected void onPostExecute() {
            syncer = null;
            int position;
            // The active row's position is kept only if it is on screen; it serves as the fallback
            // index and as the scroll reference.
            if (activeMessage != null) {
                position = indexOfEntry(activeMessage);
                ListView list = listView;
                if (list != null && (position < list.getFirstVisiblePosition() || position > listView.getLastVisiblePosition())) {
                    position = -1;
                }
            } else {
                position = -1;
            }
            entries.clear();
            entries.addAll(loaded);
            onResultsReady();
            notifyDataChanged();
            // When the active row was on screen and moved fewer than 10 rows the list scrolls
            // smoothly, otherwise it jumps: from 12 to 15 is smooth, from 12 to 40 a jump.
            int newPosition = scrollToMessage(startMessageId, position);
            if (newPosition != -1 && position != -1 && listView != null) {
                if (Math.abs(position - newPosition) < 10) {
                    listView.smoothScrollToPosition(newPosition);
                } else {
                    listView.setSelection(newPosition);
                }
            }
            // Marks are reconciled with the new rows: entries marked but not in markedItems are
            // unmarked, and marked items no longer in the list are dropped, with a refresh when
            // the count changed.
            if (!markedItems.isEmpty()) {
                Set present = new HashSet<>();
                Set checked = new HashSet<>(markedItems);
                synchronized (MessageListFragment.this) {
                    EntryIterator it = entryIterator();
                    while (it.hasNext()) {
                        MessageEntry entry = it.next();
                        present.add(entry);
                        if (entry.isMarked() && !checked.contains(entry)) {
                            entry.setMarked(false);
                        }
                    }
                }
                int count;
                int previousCount = count = markedItems.size();
                while (--count >= 0) {
                    if (!present.contains(markedItems.get(count))) {
                        markedItems.remove(count);
                    }
                }
                if (markedItems.size() != previousCount) {
                    refreshList();
                }
            }
        }

        /**
         * Asks the task to stop and frees the syncer slot at once; the syncer loops check
         * isCancelled() between rows.
         */
        void stop() {
            cancel(false);
            syncer = null;
            AppUtils.logDebug("Syncer canceled");
        }

        /**
         * Turns a cursor into accepted entries, closing it in every case. When the start message
         * is filtered out after at least one row, the row that ends up at its index becomes the
         * start message, or the one before it at the end: with 7 rows accepted before it, index 7
         * is used if more rows follow and 6 otherwise. If it was the first row, startMessageId
         * stays. A failure logs, shows a toast and keeps what was loaded.
         */
        protected final void collectEntries(Cursor cursor) {
            loaded.ensureCapacity(cursor.getCount());
            int skippedIndex = -1;
            try {
                while (cursor.moveToNext() && !isCancelled()) {
                    long msgId = cursor.getLong(0);
                    MessageEntry entry = createEntry(msgId, cursor);
                    if (entry == null) {
                        continue;
                    }
                    if (!acceptEntry(entry)) {
                        if (msgId == startMessageId && !loaded.isEmpty()) {
                            startMessageId = 0L;
                            skippedIndex = loaded.size();
                        }
                        continue;
                    }
                    loaded.add(entry);
                }
                if (skippedIndex != -1 && !loaded.isEmpty()) {
                    int index = skippedIndex >= loaded.size() ? skippedIndex - 1 : skippedIndex;
                    startMessageId = ((MessageEntry) loaded.get(index)).getMessageItem().rowId;
                }
            } catch (Exception e) {
                AppUtils.logError("Message list load failed: " + e);
                app.showToast("Message list load failed");
                return;
            } finally {
                cursor.close();
            }
        }

        protected abstract void queryEntries();
    }

    /**
     * Rebuilds the list from the current entries minus the given row ids, with no database query;
     * threading still runs if enabled.
     */
    private class ExcludingSyncer extends MessageSyncer {
        ExcludingSyncer(Collection excludedIds) {
            super();
            Set ids = new HashSet<>(excludedIds);
            synchronized (MessageListFragment.this) {
                EntryIterator it = entryIterator();
                while (it.hasNext()) {
                    MessageEntry entry = it.next();
                    if (!ids.contains(entry.getMessageItem().rowId)) {
                        loaded.add(entry);
                    }
                }
            }
        }

        @Override
        protected void queryEntries() {
        }
    }

    /**
     * Depth-first walk over the list: returning a collapsed thread pushes an iterator over its
     * children so they come next, and exhausted iterators are popped at once, which keeps hasNext
     * a plain stack check. A list of A with collapsed A1 and A2, then B, yields A, A1, A2, B.
     * remove does nothing.
     */
    static class EntryIterator implements Iterator {
        Stack stack = new Stack<>();

        EntryIterator(Iterator iterator) {
            if (iterator.hasNext()) {
                stack.add(iterator);
            }
        }

        @Override
        public MessageEntry next() {
            MessageEntry entry = (MessageEntry) ((Iterator) stack.peek()).next();
            // children of collapsed threads are not in the list, walk into them
            if (entry.hasChildren() && !entry.isExpanded()) {
                stack.push(entry.iterateChildren());
            }
            while (!stack.isEmpty() && !((Iterator) stack.peek()).hasNext()) {
                stack.pop();
            }
            return entry;
        }

        @Override
        public boolean hasNext() {
            return !stack.isEmpty();
        }

        @Override
        public void remove() {
        }
    }

    /**
     * Merges newly added messages into the current list without rereading it. Rows already listed
     * are skipped; full MailMessage objects are used directly and the rest are loaded by row id.
     * The new rows are sorted by row id and go after the current ones in ascending order, before
     * them otherwise.
     */
    private class NewMessagesSyncer extends MessageSyncer {
        private boolean hasHidden;
        /**
         * Snapshot of the list, collapsed children included, taken when constructed.
         */
        private final TreeListFragment.EntryList currentEntries = MessageListFragment.this.new EntryList();
        private final Collection newMessages;

        NewMessagesSyncer(Collection messages) {
            super();
            newMessages = messages;
            synchronized (MessageListFragment.this) {
                EntryIterator it = entryIterator();
                while (it.hasNext()) {
                    currentEntries.add(it.next());
                }
            }
        }

        @Override
        protected MessageEntry createEntry(long msgId, Cursor cursor) {
            MessageEntry entry = super.createEntry(msgId, cursor);
            if (entry != null) {
                hasHidden = hasHidden || entry.getMessageItem().isHidden();
            }
            return entry;
        }

        @Override
        protected void queryEntries() {
            Set ids = new HashSet<>(currentEntries.size());
            for (int i = 0; i < currentEntries.size(); i++) {
                ids.add(((MessageEntry) currentEntries.get(i)).getMessageItem().rowId);
            }
            loaded.ensureCapacity(currentEntries.size() + newMessages.size());
            boolean ascending = app.config.sortOrder.isAscending();
            final boolean descending = !ascending;
            if (ascending) {
                loaded.addAll(currentEntries);
            }
            int sortFrom = loaded.size();
            StringBuilder builder = new StringBuilder();
            for (Message2 message : (Collection<Message2>) newMessages) {
                if (ids.contains(message.rowId)) {
                    continue;
                }
                if (message instanceof MailMessage) {
                    // Hidden new messages set hasHidden even when they are left out.
                    if (message.isHidden()) {
                        hasHidden = true;
                        if (!includeHidden) {
                            continue;
                        }
                    }
                    loaded.add(new MessageEntry((MailMessage) message, MessageListFragment.this));
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(message.rowId);
            }
            if (builder.length() > 0 && !isCancelled()) {
                String idList = builder.toString();
                collectEntries(db.query("messages", lc, "_id IN (" + idList + ")", null, null, null, app.config.getOrderBy()));
            }
            // Sorts only the new rows; descending order negates the comparison.
            Collections.sort(loaded.subList(sortFrom, loaded.size()), (Comparator<Object>) (first, second) -> {
                int result;
                if (((MessageEntry) first).getMessageItem().rowId < ((MessageEntry) second).getMessageItem().rowId) {
                    result = -1;
                } else {
                    result = 1;
                }
                if (descending) {
                    return -result;
                }
                return result;
            });
            if (!ascending) {
                loaded.addAll(currentEntries);
            }
        }

        @Override
        protected boolean isThreaded() {
            return true;
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // hasHiddenMessages takes the value recorded for the new messages.
            boolean found = hasHidden;
            if (hasHiddenMessages != found) {
                hasHiddenMessages = found;
                updateActionBar();
            }
        }
    }

    /**
     * Finds every message linked to conversationMsgId through shared message ids or references,
     * across all folders, then loads them with the FullSyncer query. Read messages are always
     * included and threading is forced.
     */
    private class ThreadSyncer extends FullSyncer {
        /**
         * Key, a message id or a reference, to the row ids that carry it.
         */
        private final Map messagesByReference = new HashMap<>();
        /**
         * Row id to its keys.
         */
        private final Map referencesById = new HashMap<>();
        /**
         * Folder lookups cached by id, since a thread can span folders.
         */
        private final Map folderCache = new HashMap<>();

        ThreadSyncer(Map knownEntries) {
            super(knownEntries);
            includeRead = true;
            threaded = true;
            // A saved or active message wins; otherwise the conversation's own message is the
            // start.
            if (startMessageId == 0L) {
                startMessageId = conversationMsgId;
            }
            setEmptyText(app.getString(2131820829));
        }

        /**
         * Adds id and, through each of its keys, every row sharing the key, recursively. A key's
         * list is removed once followed, so each key is expanded only once. If row 5 has msgId x
         * and row 9 references x, starting at 5 reaches 9.
         */
        private void addThreadIds(Long id, Set ids) {
            if (ids.add(id)) {
                Collection references = (Collection) referencesById.get(id);
                if (references != null) {
                    for (String reference : (Collection<String>) references) {
                        Collection linked = (Collection) messagesByReference.remove(reference);
                        if (linked == null) {
                            continue;
                        }
                        for (Long linkedId : (Collection<Long>) linked) {
                            addThreadIds(linkedId, ids);
                        }
                    }
                }
            }
        }

        @Override
        protected Folder2 findFolder(long folderId) {
            Folder2 f = (Folder2) folderCache.get(folderId);
            if (f == null) {
                Folder2 loadedFolder = app.findFolderById(folderId);
                folderCache.put(folderId, loadedFolder);
                return loadedFolder;
            }
            return f;
        }

        @Override
        protected void queryEntries() {
            // Reads ids and references of every message that has either.
            Cursor cursor = db.query("messages", new String[]{"msgId", "`references`", "_id"},
                    "msgId IS NOT NULL OR `references` IS NOT NULL", null, null, null, null);
            while (cursor.moveToNext() && !isCancelled()) {
                String messageId = cursor.getString(0);
                String referencesText = cursor.getString(1);
                if (messageId == null && referencesText == null) {
                    continue;
                }
                Long id = cursor.getLong(2);
                String[] references = Message2.splitWords(referencesText);
                // Keys are the references followed by the message id.
                int count = messageId != null ? 1 : 0;
                if (references != null) {
                    count += references.length;
                }
                Collection keys = new ArrayList<>(count);
                referencesById.put(id, keys);
                for (int i = 0; i < count; i++) {
                    String key;
                    if (references != null && i < references.length) {
                        key = references[i];
                    } else {
                        key = messageId;
                    }
                    keys.add(key);
                    Collection ids = (Collection) messagesByReference.get(key);
                    if (ids == null) {
                        ids = new ArrayList<>();
                        messagesByReference.put(key, ids);
                    }
                    ids.add(id);
                }
            }
            cursor.close();
            if (isCancelled()) {
                return;
            }
            // The thread's ids replace folderFilter before the FullSyncer query runs.
            HashSet ids = new HashSet<>();
            addThreadIds(conversationMsgId, ids);
            String idList = DbUtils.toSqlList(ids);
            folderFilter = "_id IN " + idList;
            super.queryEntries();
        }

        @Override
        protected void onResultsReady() {
            // Expands the first row before the base handling.
            if (!entries.isEmpty()) {
                MessageEntry entry = (MessageEntry) entries.get(0);
                expandFolder(entry);
            }
            super.onResultsReady();
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // Marks searchAction checked in the toolbar.
            ActionItemBar bar = toolbar;
            if (bar != null) {
                bar.setItemChecked(searchAction, true);
            }
        }
    }

    /**
     * Full reload that keeps existing entry objects: rows already listed are matched by row id and
     * only take new flags from the cursor, so state held on the entries carries over. It records
     * whether any hidden message was seen and, if a resync was asked for while it ran, starts
     * another.
     */
    private class FullSyncer extends MessageSyncer {
        private boolean hasHidden;
        boolean restartRequested;
        /**
         * Position of the flags column in lc.
         */
        private final int flagsColumn = AppUtils.indexOfElement(lc, "flags");
        final Map entriesById;

        protected FullSyncer(Map knownEntries) {
            super();
            if (knownEntries != null) {
                entriesById = knownEntries;
                return;
            }
            entriesById = new HashMap<>();
            // Without a map from a search session, the current rows are indexed here.
            indexEntries();
        }

        private void indexEntries() {
            synchronized (MessageListFragment.this) {
                EntryIterator it = entryIterator();
                while (it.hasNext()) {
                    MessageEntry entry = it.next();
                    DbObject message = entry.getMessageItem();
                    if (message != null) {
                        entriesById.put(message.rowId, entry);
                    }
                }
            }
        }

        @Override
        protected MessageEntry createEntry(long msgId, Cursor cursor) {
            MessageEntry entry = (MessageEntry) entriesById.get(msgId);
            Message2 message;
            if (entry == null) {
                entry = super.createEntry(msgId, cursor);
                if (entry == null) {
                    return null;
                }
                message = entry.getMessageItem();
            } else {
                message = entry.getMessageItem();
                // A reused entry keeps its message object and only takes the row's flags.
                message.setFlags(cursor.getInt(flagsColumn));
            }
            hasHidden = hasHidden || message.isHidden();
            return entry;
        }

        @Override
        protected void queryEntries() {
            collectEntries(db.query("messages", lc, folderFilter, null, null, null, app.config.getOrderBy()));
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            updateEmptyText();
            boolean found = hasHidden;
            // As in updateHasHidden, losing all hidden messages turns showHidden off.
            if (hasHiddenMessages != found) {
                hasHiddenMessages = found;
                if (!hasHiddenMessages) {
                    showHidden = false;
                }
                updateActionBar();
            }
            if (restartRequested) {
                AppUtils.logDebug("Restarting full sync");
                startFullSync();
            }
        }
    }

    /**
     * Full-text search over the search table, whose docid is the message row id, limited to listed
     * folders through a subquery on folderFilter. The text is matched as a prefix, so inv becomes
     * inv*. Mask 7 matches against the table-named column, which covers every column; other masks
     * query each selected column and unite the ids, so mask 5 queries subject and body. Hits load
     * through the normal messages query and matchCount is their number.
     */
    private abstract class SearchSyncer extends FullSyncer {
        protected int matchCount;
        private final String[] docidColumns = {"docid"};
        /**
         * Built at construction from the folderFilter of that moment.
         */
        private final String docidFilter = "docid IN (SELECT _id FROM messages WHERE " + folderFilter + ") AND ";
        private final String[] searchColumns = {"subject", "addresses", "body"};
        protected final int searchMask;
        protected final String searchText;
        private final String[] matchArgs;

        SearchSyncer(Map knownEntries, int mask, String text) {
            super(knownEntries);
            // Search results include hidden and read messages.
            includeHidden = true;
            includeRead = true;
            searchMask = mask;
            searchText = text;
            matchArgs = new String[]{text + "*"};
        }

        private void matchColumn(String column, Set ids) {
            String selection = docidFilter + column + " MATCH ?";
            try {
                Cursor cursor = db.query("search", docidColumns, selection, matchArgs, null, null, null);
                try {
                    while (cursor.moveToNext() && !isCancelled()) {
                        ids.add(cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                AppUtils.logError("Invalid search string: " + searchText);
            }
        }

        @Override
        protected void queryEntries() {
            Set ids = new HashSet<>(entriesById.size());
            if (searchMask == 7) {
                matchColumn("search", ids);
            } else {
                for (int i = 0; i < 3 && !isCancelled(); i++) {
                    if ((searchMask & 1 << i) != 0) {
                        matchColumn(searchColumns[i], ids);
                    }
                }
            }
            if (!ids.isEmpty()) {
                StringBuilder builder = new StringBuilder(ids.size() * 7);
                builder.append("_id");
                builder.append(" IN (");
                boolean first = true;
                for (Long id : (Set<Long>) ids) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(',');
                    }
                    builder.append(id);
                }
                builder.append(')');
                collectEntries(db.query("messages", lc, builder.toString(), null, null, null, app.config.getOrderBy()));
            }
            matchCount = loaded.size();
        }
    }

    /**
     * Action that, when run, makes itself the primary of the selection bar with its partner as the
     * fallback.
     */
    abstract class SelectableAction extends ConditionalAction {
        protected SelectableAction(int titleId, int iconId) {
            super(titleId, iconId);
        }

        /**
         * Does nothing when this pair is already in place; otherwise records titleRes for later
         * SelectionMenus and rebuilds the bars.
         */
        protected void select(ConditionalAction partner) {
            if (primaryAction == this && secondaryAction == partner) {
                return;
            }
            primaryAction = this;
            pendingMenuId = titleRes;
            secondaryAction = partner;
            refreshList();
        }
    }
}
