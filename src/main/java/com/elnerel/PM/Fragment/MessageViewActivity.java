/*
 * Shows one mail message with a toolbar of actions, and lets the user page through a list of
 * message ids by swipe, volume keys or keyboard shortcuts. Arguments come from the intent extras,
 * or a Uri in the intent data is passed to fragment.loadEml. With extras, restoreState finds the
 * message's index in the list and loadMessage starts a LoadMessageTask, whose result goes to the
 * fragment and then to onMessageLoaded, which fills the title bar, header, recipients line and
 * menu. Most actions change a flag bit on the fragment's current message, call reloadMessage and
 * sometimes leave through returnToList. PrevNextScroller turns horizontal drags into goToMessage
 * calls, and app events keep the notice and menu current between onStart and onStop.
 */
package com.elnerel.PM.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Listener;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.CoreObjects.Notice;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.actionbar.ToolbarPopup;
import app.actions.MoveMessagesAction;
import app.util.ContactViewHolder;
import app.util.BackgroundTask;
import com.elnerel.PM.R;
import app.util.EmailAddress;
import unnamed.ExportAction;
import app.util.AppUtils;
import unnamed.TitleBar;

/**
 * The shown message lives in fragment.message and getMessage reads it on each call; this class
 * keeps only the paging state and view references.
 */
public class MessageViewActivity extends BaseActivity implements Listener {
    public MessageViewFragment fragment;
    public TextView recipientsView;
    public View detailsView;
    public TitleBar bottomBar;
    public boolean detailsInflated;
    /**
     * Folder of the current message, set in onMessageLoaded; buildMenu and onEvent dereference it,
     * so they assume a message has loaded.
     */
    public Folder2 thread;

    /**
     * Ids to page through, from the "msgList" argument; null when none was given, which turns off
     * paging in PrevNextScroller.
     */
    public long[] messageIds;
    /**
     * Position of the shown message in messageIds; restoreState sets it by search and goToMessage
     * moves it by one.
     */
    public int messageIndex;

    public View headerView;
    /**
     * Latest load started; a finished task that is no longer this field drops its result.
     */
    public LoadMessageTask loadTask;
    public PrevNextScroller scroller;
    public TextView pageIndicator;
    public int indicatorShownColor;
    public int indicatorHiddenColor;
    /**
     * Lets onMessageLoaded build the header contact holder only after onStart, which builds one
     * itself otherwise.
     */
    public boolean started;
    public ToolbarPopup actionBar;

    /**
     * Offered while the message is not deleted. A syncable message gets flag bit 2 set and is
     * reloaded; any other gets a DeleteTask constructed on it. Both paths then leave through
     * returnToList.
     */
    public final ActionItemBar.RunnableItem markReadAction = new ActionItemBar.RunnableItem(R.string.delete, R.drawable.delete) {
        @Override
        public void run() {
            MailMessage m = getMessage();
            if (m == null) return;

            if (m.isSyncable()) {
                m.setFlag(2, true);
                reloadMessage();
            } else {
                m.new DeleteTask();
            }
            returnToList();
        }
    };

    /**
     * Counterpart offered for deleted messages: clears flag bit 2, reloads and leaves; it assumes
     * a current message.
     */
    public final ActionItemBar.RunnableItem markUnreadAction = new ActionItemBar.RunnableItem(R.string.undelete, R.drawable.undelete) {
        @Override
        public void run() {
            getMessage().setFlag(2, false);
            reloadMessage();
            returnToList();
        }
    };

    /**
     * Sets flag bit 8 and reloads; the submenu and the G key choose it when isFlagged is false.
     */
    public final ActionItemBar.RunnableItem starAction = new ActionItemBar.RunnableItem(R.string.flag, R.drawable.flag) {
        @Override
        public void run() {
            getMessage().setFlag(8, true);
            reloadMessage();
        }
    };

    /**
     * Clears flag bit 8 and reloads; chosen when isFlagged is true.
     */
    public final ActionItemBar.RunnableItem unstarAction = new ActionItemBar.RunnableItem(R.string.unflag, R.drawable.unflag) {
        @Override
        public void run() {
            getMessage().setFlag(8, false);
            reloadMessage();
        }
    };

    /**
     * Sets flag bit 64, reloads and leaves the view; the submenu and the H key choose it when
     * isHidden is false, and unimportantAction otherwise.
     */
    public final ActionItemBar.RunnableItem importantAction = new ActionItemBar.RunnableItem(R.string.markJunk, R.drawable.junk) {
        @Override
        public void run() {
            getMessage().setFlag(64, true);
            reloadMessage();
            returnToList();
        }
    };

    public final ActionItemBar.RunnableItem unimportantAction = new ActionItemBar.RunnableItem(R.string.notJunk, R.drawable.not_junk) {
        @Override
        public void run() {
            getMessage().setFlag(64, false);
            reloadMessage();
            returnToList();
        }
    };

    /**
     * Its contents are rebuilt from the current message each time it opens, so they follow flags
     * changed after the toolbar was built.
     */
    public final ActionItemBar.SubmenuItem moreActions = new ActionItemBar.SubmenuItem(R.string.mark, R.drawable.mark) {
        // Sets flag bit 16 and reloads; offered when isSeen is false.
        public final ActionItemBar.RunnableItem flagAction = new ActionItemBar.RunnableItem(R.string.markRead, R.drawable.mark_read) {
            @Override
            public void run() {
                getMessage().setFlag(16, true);
                reloadMessage();
            }
        };

        // Clears flag bit 16 and reloads; offered when isSeen is true.
        public final ActionItemBar.RunnableItem unflagAction = new ActionItemBar.RunnableItem(R.string.markUnread, R.drawable.mark_unread) {
            @Override
            public void run() {
                getMessage().setFlag(16, false);
                reloadMessage();
            }
        };

        @Override
        public ActionItemBar.ItemList getSubmenu() {
            ActionItemBar.ItemList actions = new ActionItemBar.ItemList();
            MailMessage m = getMessage();

            // The hidden toggle is always present; the seen and flagged toggles appear only for
            // messages that are not deleted.
            actions.add(!m.isHidden() ? importantAction : unimportantAction);

            if (!m.isDeleted()) {
                actions.add(!m.isSeen() ? flagAction : unflagAction);
                actions.add(!m.isFlagged() ? starAction : unstarAction);
            }

            return actions;
        }
    };


    /**
     * Packs the arguments restoreState reads: the id under "messageId" and, when given, the paging
     * list under "msgList". Without a list the view cannot page.
     */
    public static Bundle createArgs(long messageId, long[] thread) {
        Bundle arg = new Bundle();
        arg.putLong("messageId", messageId);
        if (thread != null) arg.putLongArray("msgList", thread);

        return arg;
    }

    /**
     * Finishes in every case. Before that it opens the message list for the current message's
     * folder, passing the message id as "activeMessageId", unless the arguments carry
     * "fromMsgList", thread is unset or unsaved, or no message is loaded.
     */
    private void returnToList() {
        // Open the folder's message list, unless we came from it
        Bundle arg = getArguments();
        if (arg == null || !arg.containsKey("fromMsgList")) {
            // The do/while(false) lets the null-message check break out without starting the list
            // activity.
            if (thread != null && thread.isSaved()) do {
                MailMessage m = getMessage();
                if (m == null) break;

                Intent i = new Intent(this, MessageListActivity.class);
                Bundle a = MessageListFragment.createArgs(m.getFolder(), false);
                a.putLong("activeMessageId", m.rowId);

                i.putExtras(a);
                // CLEAR_TOP reuses a list activity already in the task instead of stacking another
                // copy on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } while (false);
        }
        finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Side-by-side needs both landscape orientation and a screen width in dp of at least the
        // splitMinWidth resource; portrait always gets the plain layout.
        int splitWidth = res.getInteger(R.integer.splitMinWidth);
        int sw = AppUtils.getScreenWidthDp(this);
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean sideBySide = sw >= splitWidth && landscape;

        setContentView(sideBySide ? R.layout.message_view_activity_split : landscape ? R.layout.message_view_activity_land : R.layout.message_view_activity);
        // The cast and the field write assume the chosen layout holds a MessageViewFragment under
        // R.id.fragment.
        fragment = (MessageViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.sideBySide = sideBySide;

        actionBar = new ToolbarPopup(this, new ActionItemBar.ItemListenerAdapter() {
            @Override public void onNavigateUp() {
                returnToList();
            }
        });
        // The icon starts empty; updateMessageIcon sets it once a message has loaded.
        actionBar.setIcon(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        scroller = (PrevNextScroller)findViewById(R.id.pageScroller);
        // The scroller is optional in the layout; when present it needs this back-reference for
        // paging and for indicator updates.
        if (scroller != null) scroller.activity = this;
        headerView = findViewById(R.id.header);
        // The header stays invisible until onMessageLoaded; goToMessage hides it again while the
        // next message loads.
        headerView.setVisibility(View.INVISIBLE);
        pageIndicator = (TextView)findViewById(R.id.pageIndicator);
        pageIndicator.setVisibility(View.GONE);
        indicatorShownColor = res.getColor(R.color.indicatorShown);
        indicatorHiddenColor = res.getColor(R.color.indicatorHidden);

        recipientsView = (TextView)findViewById(R.id.recipients);
        recipientsView.setText(null);
        detailsView = findViewById(R.id.details);
        recipientsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDetailsClicked(view);
            }
        });
        // In plain portrait the title bar is part of the layout; in landscape or split mode it is
        // inflated as the toolbar's custom view.
        View bottomBarView = (!sideBySide && !landscape) ? findViewById(R.id.titleBar) : actionBar.setCustomViewLayout(R.layout.title_bar);
        // The notice shown is the message's task if there is one, otherwise the thread's notice,
        // otherwise none.
        bottomBar = new TitleBar(bottomBarView, new Notice.NoticeKind() {
            @Override
            public Notice currentNotice() {
                MailMessage m = getMessage();
                Notice n = m != null ? m.getTask() : null;
                if (n == null && thread != null) n = thread.getNotice();
                return n;
            }

            @Override
            public void onNoticeShown(Notice notice) {}

            @Override
            public void onNoticeClosed(Notice notice) {}
        });
        bottomBar.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCopyClicked(view);
            }
        });

        // With arguments the message is loaded by id; without them a Uri in the intent data is
        // opened by the fragment, and with neither nothing is loaded.
        Bundle arg = getArguments();
        if (arg != null) restoreState(arg);
        else {
            Uri data = getIntent().getData();
            if (data != null) fragment.loadEml(data, thread);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        actionBar.dismiss2();
        // Cancels any load still pending when the activity goes away.
        if (loadTask != null) loadTask.cancel(true);
    }

    /**
     * Listener registration pairs with removal in onStop, so onEvent runs only while started. The
     * header holder is built here with a null address when no message is loaded yet.
     */
    @Override public void onStart() {
        super.onStart();
        app.addListener(this);
        bottomBar.updateNotice();
        MailMessage m = getMessage();
        new ContactViewHolder(this, headerView, m == null ? null : m.fromAddress);
        started = true;
    }

    @Override public void onStop() {
        super.onStop();
        app.removeListener(this);
        // The fragment's zoom preference is saved at each stop.
        fragment.saveZoomPref();
    }

    /**
     * Keyboard shortcuts for the current message. Each handled key returns true; a key whose
     * condition fails falls through to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        MailMessage selectedMsg = getMessage();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Config flag bit 64 turns the volume keys into paging keys: up animates to the
                // previous message, down to the next.
                if (app.config.hasFlag(64)) {
                    scroller.animateToPage(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_W:
                fragment.toggleNarrowView();
                return true;
            case KeyEvent.KEYCODE_R:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_F:
                if (selectedMsg != null && !selectedMsg.isDraft()) {
                    // R, L and F map to compose modes 1, 3 and 2; drafts are excluded.
                    new MessageAction(keyCode == KeyEvent.KEYCODE_R ? 1 : keyCode == KeyEvent.KEYCODE_L ? 3 : 2).run();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_M:
                if (selectedMsg != null && selectedMsg.isSyncable()) {
                    // M moves the message through SelectionAction, only for syncable messages.
                    new SelectionAction(fragment).run();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_E:
                if (selectedMsg != null) {
                    new ExportAction(fragment, selectedMsg).run();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_G:
                if (selectedMsg != null) {
                    // G and H read the current state and run the matching action, so each press
                    // toggles.
                    if (!selectedMsg.isFlagged()) starAction.run();
                    else unstarAction.run();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_H:
                if (selectedMsg != null) {
                    if (!selectedMsg.isHidden()) importantAction.run();
                    else unimportantAction.run();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume releases are consumed under the same config flag as in onKeyDown, so the key-up half
     * also stays out of the default handling.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (app.config.hasFlag(64)) return true;
                break;
            case KeyEvent.KEYCODE_MENU:
                // The menu key is consumed only when performOverflowClick reports that it handled
                // it.
                if (actionBar.performOverflowClick()) return true;
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * setIntent comes first because getArguments reads getIntent; without it the old extras would
     * be restored again.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle arguments = getArguments();
        if (arguments != null) restoreState(arguments);
    }

    /**
     * Rebuilt from the current message on each call: after a load and after list change events.
     */
    public void updateMessageIcon() {
        MailMessage.MessageIcon icon = new MailMessage.MessageIcon(this, getMessage());
        actionBar.setIcon(icon.getBackground());
    }

    /**
     * Needs messageIds non-null; PrevNextScroller checks that before any path reaches here.
     */
    public final boolean hasNext() {
        return messageIndex < messageIds.length - 1;
    }

    public final boolean hasPrevious() {
        return messageIndex > 0;
    }

    /**
     * Searches messageIds from the end for the id. For list {7, 9, 4} and id 9 messageIndex
     * becomes 1; with no match the loop leaves it at -1, and with no list it is untouched. A
     * missing or zero id loads nothing.
     */
    public final void restoreState(Bundle arguments) {
        messageIds = arguments.getLongArray("msgList");
        long id = arguments.getLong("messageId", 0);
        if (id != 0) {
            if (messageIds != null) for (messageIndex = messageIds.length; --messageIndex >= 0;) {
                if (messageIds[messageIndex] == id) break;
            }
            loadMessage(id);
        }
    }

    /**
     * Built after each load and on list change events from the message's current state. It needs a
     * loaded message, and saved messages also need thread; unsaved ones get only the attachment,
     * HTML and debug entries that apply.
     */
    public final ActionItemBar.ItemList buildMenu() {
        final MailMessage message = getMessage();

        ActionItemBar.ItemList actions = new ActionItemBar.ItemList();
        MessageViewFragment f = fragment;

        if (message.isSaved()) {
            if (!message.isDeleted()) {
                // Mode 4 is offered for drafts and for threads whose specialType is 2; mode 1 for
                // every non-draft.
                if (message.isDraft() || thread.specialType == 2) actions.add(new MessageAction(4));
                if (!message.isDraft()) actions.add(new MessageAction(1));
            }
            // Exactly one of the two delete toggles is shown, chosen by isDeleted.
            actions.add(!message.isDeleted() ? markReadAction : markUnreadAction);
            actions.add(moreActions);

            // Move, mode-2 compose, reply-all mode 3, read-aloud and mode 5 need a message that is
            // neither deleted nor a draft; mode 5 is also left out for specialType 2 threads.
            if (!message.isDeleted() && !message.isDraft()) {
                actions.add(new SelectionAction(fragment));
                actions.add(new ComposeActivity.ComposeAction(message.getAccount(), this, message, 2));
                if (message.canReplyAll()) actions.add(new MessageAction(3));
                if (fragment.hasAttachmentsToShow()) actions.add(fragment.new ReadAloudItem(actionBar));
                if (thread.specialType != 2) actions.add(new MessageAction(5));
            }
            // Export and share are offered for every saved message, deleted or not.
            actions.add(new ExportAction(f, message));
            // The share item captures the final local, so it shares the message shown when the
            // menu was built.
            actions.add(new ActionItemBar.RunnableItem(R.string.share, R.drawable.share) {
                @Override
                public void run() {
                    message.share(MessageViewActivity.this);
                }
            });
        }
        if (message.hasPendingAttachments()) actions.add(fragment.new ShowAttachmentsItem());

        if (message.isLocal()) actions.add(fragment.new HtmlToggleItem());
        // Debug builds add a submenu with the folder's test task and a call to ensureTask on the
        // current message.
        if (app.isDebugBuild()) actions.add(new ActionItemBar.SubmenuItem("Debug", R.drawable.debug) {
            @Override
            public ActionItemBar.ItemList getSubmenu() {
                return new ActionItemBar.ItemList(new ActionItemBar.BarItem[]{thread.new TestFolderTask(), new ActionItemBar.RunnableItem("Test message bgnd task", R.drawable.debug_task) {
                    @Override
                    public void run() {
                        getMessage().ensureTask();
                    }
                }});
            }
        });

        return actions;
    }

    /**
     * Replaces loadTask, so an earlier task still running will drop its result. The indicator is
     * 1-based: index 1 in a list of 5 shows " 2 / 5 ".
     */
    public final void loadMessage(long id) {
        loadTask = new LoadMessageTask(id);
        loadTask.execute2();
        if (messageIds != null)
            pageIndicator.setText(String.format(Locale.US, " %d / %d ", messageIndex + 1, messageIds.length));
    }

    /**
     * Runs from LoadMessageTask after fragment.setMessage, so getMessage returns the new message.
     * It sets thread from the message's folder, which buildMenu below and later event handling
     * rely on.
     */
    public void onMessageLoaded() {
        MailMessage m = getMessage();
        thread = (Folder2) m.getFolder();
        bottomBar.setTitle(m.subject);
        CharSequence dateStr = m.formatDateLine(" ");
        bottomBar.setSubtitle(dateStr);
        findViewById(R.id.subject).setSelected(true);

        headerView.setVisibility(View.VISIBLE);
        // Before onStart the holder is left to onStart.
        if (started) new ContactViewHolder(this, headerView, m.fromAddress);

        updateRecipients();
        actionBar.setItems(buildMenu());
    }

    /**
     * Refreshes only through notifyUpdated on the fragment's message; no new LoadMessageTask is
     * started.
     */
    public final void reloadMessage() {
        fragment.message.notifyUpdated();
    }

    /** Go to previous or next message. Return false if it can't be done. */
    public final boolean goToMessage(boolean next) {
        int newI = messageIndex;
        if (next) {
            if (!hasNext()) return false;
            ++newI;
        } else {
            if (!hasPrevious()) return false;
            --newI;
        }
        // The index is committed before loadMessage runs, since loadMessage formats the page
        // indicator from messageIndex.
        messageIndex = newI;

        fragment.clearContent();
        headerView.setVisibility(View.INVISIBLE);
        // Clearing the flag makes the next details click rebuild the address rows for the new
        // message; the already inflated view is reused.
        detailsInflated = false;
        hideDetails();
        recipientsView.setText(null);
        loadMessage(messageIds[newI]);

        return true;
    }

    public final void onCopyClicked(View view) {
        MailMessage m = getMessage();
        if (m != null && m.subject != null) app.copyToClipboard(m.subject);
    }

    public final void onHideDetailsClicked(View v) {
        hideDetails();
    }

    /**
     * Move action limited to the current message; once the move completes the view leaves through
     * returnToList.
     */
    public class SelectionAction extends MoveMessagesAction {
        public SelectionAction(Fragment progressOwner) {
            super(progressOwner);
        }

        @Override public Collection getMessages() {
            return Collections.singletonList(getMessage());
        }

        @Override public void onMessagesMoved() {
            returnToList();
        }
    }

    /**
     * Events 15 to 18 refresh the title-bar notice when they concern this thread or message, and
     * reload the body when the event is about the message, no body is shown, and neither a task
     * nor a thread notice remains. Event 100 carries a ParentedList.Changed.
     */
    @Override public void onEvent(int type, Object arg0) {
        switch (type) {
            case 15:
            case 16:
            case 17:
            case 18: {
                MailMessage m = getMessage();
                if (arg0 == thread || arg0 == m) {
                    bottomBar.updateNotice();
                }
                // thread is read here whenever the message itself is the argument, so it must
                // already be set.
                if (arg0 == m && !fragment.bodyShown && m.getTask() == null && thread.getNotice() == null) {
                    fragment.reloadBody();
                    return;
                }
                break;
            }
            case 100: {
                // The list's entry may be a different object for the same message; its flags are
                // copied into the shown one before the menu and icon are rebuilt from them.
                ParentedList.Changed removes = (ParentedList.Changed)arg0;
                MailMessage m = getMessage();
                int idx = removes.indexOf(m);
                if (idx == -1) break;
                Message2 m2 = removes.get(idx);
                if (m2 != m) m.copyFlagsFrom(m2);
                actionBar.setItems(buildMenu());
                updateMessageIcon();
                break;
            }
        }
    }

    /**
     * Compose action bound to the current message and its account at construction; getMessage is
     * called twice, so a message must be loaded.
     */
    public class MessageAction extends ComposeActivity.ComposeAction {
        public MessageAction(int what) {
            super(MessageViewActivity.this.getMessage().getAccount(), MessageViewActivity.this, MessageViewActivity.this.getMessage(), what);
        }
    }

    /**
     * Ignored before a message loads; otherwise swaps the one-line recipients view for the details
     * panel, filling it on the first click after each load.
     */
    public final void onDetailsClicked(View v) {
        if (getMessage() == null) return;

        if (!detailsInflated) showDetails();
        recipientsView.setVisibility(View.GONE);
        detailsView.setVisibility(View.VISIBLE);
    }

    /**
     * doInBackground2 reads the message by id from app; onPostExecute applies it to the fragment
     * and views.
     */
    public class LoadMessageTask extends BackgroundTask {
        public final long messageId;
        public MailMessage message;

        public LoadMessageTask(long id) {
            super("Load message");
            messageId = id;
        }

        @Override public void doInBackground2() {
            message = app.loadMessage(messageId);
        }

        @Override public void onPostExecute() {
            // A task replaced by a later loadMessage call does nothing; only the current one
            // clears loadTask and touches the views.
            if (loadTask != this) return;
            loadTask = null;
            if (message != null) {
                // setMessage must come before onMessageLoaded, which reads the message back
                // through getMessage.
                fragment.setMessage(message);
                onMessageLoaded();

                // When updateFlagsInDb(16, 1040) reports any changed rows, the message is reloaded
                // before the icon is drawn from its flags.
                int updates = message.updateFlagsInDb(16, 1040);
                if (updates != 0) reloadMessage();
                updateMessageIcon();
                fragment.reloadBody();
            } else app.showToast("Message not found in DB: " + messageId);
        }
    }

    /**
     * Returns the intent extras. With none, it returns null when a data Uri is present, which
     * onCreate opens directly, and null in release builds; debug builds fall back to a fixed
     * two-id list opened at the first id.
     */
    public final Bundle getArguments() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (intent.getData() != null) return null;
            if (!app.isDebugBuild()) {
                AppUtils.logWarning("No arguments");
                return null;
            }
            // Debug builds fall back to fixed test messages
            long[] ids = {4988L, 274659L};
            return createArgs(ids[0], ids);
        }
        return extras;
    }

    /**
     * Callers such as onStart, onKeyDown and returnToList treat null as no message loaded; the
     * flag actions assume one.
     */
    public MailMessage getMessage() {
        return fragment.message;
    }

    /** Fill the recipients line from the current message */
    public final void updateRecipients() {
        MailMessage m = getMessage();
        SpannableStringBuilder buf = new SpannableStringBuilder();
        // Column 0 is the To list and column 1 the Cc list; a null array is skipped. For To {A, B}
        // and Cc {C} the text reads "To: A, B | Cc: C", with the To label from R.string.to, both
        // labels bold and the separator at half size.
        for (int col = 0; col < 2; ++col) {
            EmailAddress[] addr = col == 0 ? m.toAddresses : m.ccAddresses;
            if (addr == null) continue;

            if (buf.length() > 0) {
                int s = buf.length();
                buf.append(" | ");
                buf.setSpan(new android.text.style.RelativeSizeSpan(0.5f), s, buf.length(), 0);
            }
            int p = buf.length();
            buf.append(col == 0 ? getText(R.string.to) : "Cc");
            buf.setSpan(new StyleSpan(Typeface.BOLD), p, buf.length(), 0);

            buf.append(": ");
            boolean first = true;
            for (EmailAddress ad : addr) {
                if (first) first = false;
                else buf.append(", ");

                buf.append(ad.getDisplayName());
            }

        }
        // With neither list the view is disabled, so clicking it cannot open details, and it shows
        // only the To label.
        if (buf.length() > 0) {
            recipientsView.setText(buf);
            recipientsView.setEnabled(true);
        } else {
            recipientsView.setEnabled(false);
            recipientsView.setText(R.string.to);
        }
    }

    /**
     * Inflates the ViewStub on first use and keeps the inflated view in detailsView; each call
     * rebuilds the To and Cc rows from the current message.
     */
    public final void showDetails() {
        if (detailsView instanceof ViewStub) detailsView = ((ViewStub)detailsView).inflate();
        detailsInflated = true;

        MailMessage message = getMessage();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int col = 0; col < 2; ++col) {
            EmailAddress[] addr = col == 0 ? message.toAddresses : message.ccAddresses;

            ViewGroup g = (ViewGroup)detailsView.findViewById(col == 0 ? R.id.toList : R.id.ccList);
            if (addr == null) {
                g.setVisibility(View.GONE);
                continue;
            } else g.setVisibility(View.VISIBLE);

            while (g.getChildCount() > 1) g.removeViewAt(1);

            // Before rows are added, the loop above removes every child after the first, so rows
            // from an earlier message never accumulate.
            for (EmailAddress ad : addr) {
                AddressHolder holder = new AddressHolder(ad);
                g.addView(holder.getView(), lp);
            }
        }

        // The close button just hides the panel again; the rows stay in place for the next click.
        detailsView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onHideDetailsClicked(view);}
        });
    }

    public final void hideDetails() {
        recipientsView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.GONE);
    }

    /** Show or hide the page navigation indicator. */
    public final void updateIndicator(float alpha) {
        // Alpha 0 hides the indicator entirely; any partial value uses the hidden colour and only
        // a full 1 uses the shown colour, so 0.5 is half-transparent on indicatorHiddenColor.
        pageIndicator.setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
        pageIndicator.setAlpha(alpha);
        pageIndicator.setBackgroundColor(alpha < 1 ? indicatorHiddenColor : indicatorShownColor);
    }

    /**
     * One row of the details panel. It is inflated without a parent, so the LayoutParams passed to
     * addView in showDetails are the ones that apply.
     */
    public class AddressHolder extends ContactViewHolder {
        public AddressHolder(EmailAddress ad) {
            super(MessageViewActivity.this, MessageViewActivity.this.getLayoutInflater().inflate(R.layout.address_item, null), ad, true);
            loadContactDetails();
            if (nameView.getVisibility() != View.VISIBLE) nameView.setText(" ");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(MessageViewActivity.this, view);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // The long press is always consumed, even without a contact, so it never also
                    // fires the click that opens the menu.
                    if (contactId != 0) showQuickContact();
                    return true;
                }
            });
        }

        /**
         * Offers show contact when contactId is set and add contact otherwise, name copy only when
         * the contact has a name, then address copy and compose.
         */
        public final void showMenu(MessageViewActivity context, View owner) {
            ActionItemBar.ItemList actions = new ActionItemBar.ItemList();

            if (contactId != 0) {
                actions.add(new ToggleFlagAction(this, R.string.showContact, R.drawable.contact));
            } else actions.add(new ToggleSecondFlagAction(this, R.string.addContact, R.drawable.add_contact));
            if (contact.name != null) actions.add(new ClearFlagAction(this, R.string.copyName, R.drawable.copy));
            actions.add(new SetFlagAction(this, R.string.copyAddress, R.drawable.copy));
            actions.add(new ComposeToSenderAction(this, R.string.writeTo, R.drawable.compose));
            new MenuPopup(context, actions, null, owner).show();
        }

        public View getView() {
            return itemView;
        }

        // Entry points for the menu actions declared outside this class
        public void showContact() {
            showQuickContact();
        }

        public void createContact() {
            super.createContact();
        }

        /**
         * The flag goes straight to the inherited copyToClipboard; the menu pairs false with the
         * copyName label and true with copyAddress.
         */
        public void copyText(boolean address) {
            copyToClipboard(address);
        }

        public Context getHolderContext() {
            return context;
        }

        public MessageViewActivity getOwner() {
            return MessageViewActivity.this;
        }
    }

    /**
     * This class works as a wrapper for View which is used as fragment view. It checks if the content
     * can be dragged horizontally. On a sufficient drag, it instead switches to next or previous
     * message.
     */
    public static class PrevNextScroller extends LinearLayout {
        /** Minimum distance to move the finger to the left or right to be considered a scroll */
        public final int touchSlop;
        /** Range over which the drag is dampened when there's no message in that direction */
        public final int flingDistance;
        /** Minimum offset to switch to the next or previous message */
        public final int pageThreshold;
        /**
         * Set by onCreate after inflation; the touch and paging methods dereference it, so the
         * scroller works only inside a MessageViewActivity.
         */
        public MessageViewActivity activity;
        /** Horizontal drag offset; negative goes towards the next message. */
        public float dragOffset;
        /** Previous X position of the pointer. */
        public float lastX;
        /**
         * True once the drag passes touchSlop; until then moves only build up dragOffset.
         */
        public boolean dragging;
        public final Interpolator interpolator = new DecelerateInterpolator(4);
        /**
         * Running settle animation, stepped from dispatchDraw; null when idle.
         */
        public ScrollAnimation animation;

        /**
         * Distances are dp scaled by density: at density 2, touchSlop is 60 px, pageThreshold 200
         * px and flingDistance 400 px.
         */
        public PrevNextScroller(Context context, AttributeSet attrs) {
            super(context, attrs);
            float dpi = context.getResources().getDisplayMetrics().density;
            touchSlop = (int)(30 * dpi);
            pageThreshold = (int)(100 * dpi);
            flingDistance = (int)(200 * dpi);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (animation != null) {
                animation.step();
                invalidate();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Without a list there is nothing to page to. A page with text being selected keeps its own gestures
            // unless a drag is already under way.
            if (activity.messageIds == null || activity.fragment.isActionModeActive() && dragOffset == 0) {
                return super.dispatchTouchEvent(event);
            }

            float x = event.getX();
            int action = event.getActionMasked();

            switch (action) {
                // dragOffset is not reset here; it is zeroed on release when no drag took place.
                case MotionEvent.ACTION_DOWN:
                    lastX = x;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A real drag settles through releaseDrag; a gesture that never passed
                    // touchSlop drops its built-up offset without changing the scroll.
                    if (dragOffset != 0 && dragging) releaseDrag();
                    else dragOffset = 0;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    MessageViewFragment.ZoomableWebView wv = activity.fragment.getWebViewOrNull();
                    // Without a web view the move is ignored and lastX keeps its old value.
                    if (wv == null) break;
                    int scrollOffset = wv.computeHorizontalScrollOffset();
                    int scrollEnd = wv.computeHorizontalScrollRange();
                    int width = wv.computeHorizontalScrollExtent();
                    // diff is positive when the finger moves left: a move from x 300 to 290 gives
                    // 10, which adds to dragOffset.
                    float diff = lastX - x;
                    lastX = x;

                    // Let the web view scroll horizontally while it can, unless a drag is in progress.
                    boolean justScrolling = diff < 0 ? scrollOffset > 0 : (scrollOffset < scrollEnd - width);
                    // For a rightward finger move the page can scroll while scrollOffset is above
                    // 0; for a leftward one while it is short of range minus extent. Such moves
                    // return early without touching dragOffset.
                    if (!dragging && justScrolling) return super.dispatchTouchEvent(event);

                    float oldDragOffset = dragOffset;
                    dragOffset += diff;

                    // A drag whose offset changes sign starts over.
                    if (dragging && oldDragOffset < 0 != dragOffset < 0) {
                        dragging = false;
                        dragOffset = 0;
                        applyScroll();
                    }

                    // On crossing touchSlop the offset restarts from the latest step, so the view
                    // does not jump by the slop: with slop 60, an offset reaching 63 after a step
                    // of 5 becomes 5.
                    if (!dragging && Math.abs(dragOffset) >= touchSlop) {
                        dragging = true;
                        dragOffset = diff;
                    }
                    if (dragging) applyScroll();

                    break;
                }
            }

            // Every path still passes the event on, so the web view keeps getting touches during a
            // drag.
            return super.dispatchTouchEvent(event);
        }

        /**
         * Scrolls by the dampened offset and fades the indicator in with it: with pageThreshold
         * 200, a dampened offset of 100 gives alpha 0.5.
         */
        public final void applyScroll() {
            float x = dampen(dragOffset);
            setScrollX((int)x);

            float alpha = Math.min(1, Math.abs(x) / pageThreshold);
            activity.updateIndicator(alpha);
        }

        /**
         * Offsets toward an existing message pass through. Toward an end of the list they follow a
         * factor-4 deceleration over flingDistance, capped at a quarter of it: with flingDistance
         * 400, -400 or beyond maps to -100, and -200 to -99 since 1 - 0.5^8 is just under 1.
         */
        public final float dampen(float xPos) {
            if (xPos < 0) {
                if (activity.hasNext()) return xPos;

                float alpha = Math.min(1, -xPos / (float)flingDistance);
                return -(int)(flingDistance * interpolator.getInterpolation(alpha) * 0.25f);
            } else {
                if (activity.hasPrevious()) return xPos;

                float alpha = Math.min(1, xPos / (float)flingDistance);
                return (int)(flingDistance * interpolator.getInterpolation(alpha) * 0.25f);
            }
        }

        /**
         * Uses the raw offset: at or past pageThreshold it asks goToMessage for next on a negative
         * offset and previous on a positive one. On success the offset shifts by the view width so
         * the new message slides in, e.g. width 1080 and offset 250 start a 550 ms run at -830;
         * otherwise it springs back to 0 in 100 ms.
         */
        public final void releaseDrag() {
            int duration;
            float offset = dragOffset;

            if (Math.abs(offset) >= pageThreshold && activity.goToMessage(offset < 0)) {
                // The message was switched; slide the new one in from the side it comes from.
                int xOffset = getWidth();
                if (offset > 0) offset -= xOffset;
                else offset += xOffset;
                duration = 550;
            } else duration = 100;

            animation = new ScrollAnimation(offset, 0, duration, new DecelerateInterpolator());
            invalidate();
        }

        // Slide to previous or next page
        public void animateToPage(boolean previous) {
            if (activity.messageIds == null) return;

            // previous gives a positive target, which releaseDrag turns into goToMessage(false).
            // The target is dampened, so toward an end of the list it stops short: at density 2,
            // -200 becomes -99, and the releaseDrag run by SettleScrollAnimation springs back
            // instead of switching.
            float endPos = dampen(pageThreshold * (previous ? 1 : -1));
            animation = new SettleScrollAnimation(this, dragOffset, endPos, 200, new AccelerateInterpolator());
            invalidate();
        }

        /**
         * Moves dragOffset from startValue to endValue over a fixed time counted from
         * construction; as an inner class it writes the scroller's dragOffset and animation
         * directly.
         */
        public class ScrollAnimation {
            public final float startValue, endValue;
            public final Interpolator interpolator;
            public final long startTime = AnimationUtils.currentAnimationTimeMillis();
            public final long endTime;

            public ScrollAnimation(float a, float b, int duration, Interpolator ip) {
                this.startValue = a;
                this.endValue = b;
                interpolator = ip;
                endTime = startTime + duration;
            }

            /**
             * Elapsed time becomes a 0 to 1 fraction before easing, e.g. 50 ms into a 100 ms run
             * gives 0.5. applyScroll runs after either branch, so the last frame lands exactly on
             * endValue.
             */
            public void step() {
                long time = AnimationUtils.currentAnimationTimeMillis();
                if (time >= endTime) {
                    finish2();
                } else {
                    float a = (time - startTime) / (float)(endTime - startTime);

                    float t = interpolator.getInterpolation(a);
                    dragOffset = startValue + t * (endValue - startValue);
                }
                applyScroll();
            }

            /**
             * Clearing animation stops dispatchDraw from stepping further; subclasses override
             * this to act at the end.
             */
            public void finish2() {
                dragOffset = endValue;
                animation = null;
            }
        }
    }

    /**
     * Layout whose children before the last can be dragged out of view upward, leaving the last
     * child to fill the visible area.
     */
    public static class PartialVerticalScroller extends LinearLayout {
        /** Maximum scroll offset in pixels */
        public int maxOffset;
        public float lastY;
        public float offset;

        public PartialVerticalScroller(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public final void applyOffset() {
            setScrollY((int)offset);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            float y = event.getY();
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Requires a ZoomableWebView with id web_view among the descendants.
                    MessageViewFragment.ZoomableWebView wv = (MessageViewFragment.ZoomableWebView)findViewById(R.id.web_view);
                    int scrollOffset = wv.computeVerticalScrollOffset();

                    float diff = lastY - y;
                    lastY = y;
                    // Upward finger moves (positive diff) always collapse the top part; downward
                    // ones expand it only while the web view is at its top. The offset stays
                    // within 0 to maxOffset.
                    if (diff > 0 || scrollOffset == 0) {
                        offset += diff;
                        offset = Math.max(0, Math.min(maxOffset, offset));
                        applyOffset();
                    }
                    break;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure all children but the last; their heights make up the scroll range
            int count = getChildCount();
            LinearLayout.LayoutParams lp;
            maxOffset = 0;

            for (int i = 0; i < count - 1; ++i) {
                View child = getChildAt(i);
                // A height spec of 0 is UNSPECIFIED with size 0, letting each child take its
                // natural height.
                child.measure(widthMeasureSpec, 0);
                lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                maxOffset += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            }

            // The layout is made taller than its slot by the scroll range, so at full offset the
            // last child still fills the visible area: a 1000 px slot with one 120 px child and 8
            // px margins above and below measures 1136 px.
            int height = MeasureSpec.getSize(heightMeasureSpec) + maxOffset;

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            // When the range shrinks, the offset is clamped so the scroll never passes the new
            // maxOffset.
            if (offset > maxOffset) {
                offset = maxOffset;
                applyOffset();
            }
        }
    }
}
