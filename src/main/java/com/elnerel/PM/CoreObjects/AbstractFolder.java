/*
 * Models an account's root node in the folder tree, where the one background task held in state
 * decides whether the account counts as connected. add and remove swap that task and post app
 * events: 1 on any change, 40 when a ConnectionWorker comes in and 41 when one leaves.
 * refreshIfNeeded, reached from setExpanded and enqueue, installs a ConnectionWorker when the
 * network allows, and can queue an EmptyFolderTask based on the inbox's last sync. Mail tasks run
 * only through the current ConnectionWorker. syncChildren reconciles the stored subfolder tree
 * with a list of server folders, and several database, icon and path accessors throw here.
 */
package com.elnerel.PM.CoreObjects;

import mail.MailException;
import mail.MailStore;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.task.ConnectionWorker;
import app.task.EmptyFolderTask;
import app.task.ErrorToast;
import app.task.MailTask;
import app.util.AppUtils;

import mail.imap.ImapFolder;

import com.elnerel.PM.ProfiMailApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class AbstractFolder extends Folder {
    public Set pendingIds = new HashSet();
    public final ProfiMailApp app;

    /**
     * Current background task, null when idle; volatile so getCurrent, which reads it without the
     * lock, sees the latest task set by add or remove.
     */
    protected volatile BackgroundTask state;

    protected AbstractFolder(ProfiMailApp app) {
        this.app = app;
    }

    /**
     * When no ConnectionWorker is current, it either shows a warning and stops (offline setting or
     * no network, and only if an ErrorToast is not already current) or installs a new worker via
     * add. For a virtual folder it then looks at the inbox child and enqueues an EmptyFolderTask
     * when that inbox was never synced or was last synced more than 86400 seconds ago.
     */
    private synchronized void refreshIfNeeded() {
        if (!isExpandable()) {
            if (app.config.offline || !app.isNetworkConnected()) {
                if (!(getCurrent() instanceof ErrorToast)) showWarning(true);
                return;
            }
            add(new ConnectionWorker(this));
        }

        if (!isVirtual())
            return;

        Folder2 f = findConnectedChild();
        if (f == null || !f.isEnabled())
            return;

        int lastTime = f.getLastSyncTime();
        int now = AppUtils.currentTimeSeconds();

        // lastTime 0 means never synced; with now = 200000 and lastTime = 100000 the gap is 100000
        // > 86400, so the task is queued.
        if (lastTime == 0 || now - lastTime > 24 * 60 * 60) {
            // At this point state holds a ConnectionWorker, either the existing one or the one
            // added above, so enqueue passes the task to it.
            enqueue(new EmptyFolderTask(this));
        }
    }

    public boolean isSelectableFolder() {
        return isRoot();
    }

    public boolean canSync() {
        return true;
    }

    /**
     * refreshIfNeeded first tries to install a worker; if one is current the task joins its queue
     * and starts, otherwise (offline or no network) the task is taken out of its own queue instead
     * of being run.
     */
    public synchronized void enqueue(MailTask task) {
        if (!isExpandable())
            refreshIfNeeded();

        if (state instanceof ConnectionWorker) {
            ConnectionWorker worker = (ConnectionWorker)state;
            worker.enqueue(task);
            task.start();
        } else {
            task.getQueue().remove(task);
        }
    }

    public boolean needsSync() {
        return isVirtual();
    }

    public boolean hasLocalCopy() {
        return isRoot();
    }


    @Override
    public AbstractFolder getAccount() {
        return this;
    }

    public boolean isRoot() {
        return false;
    }

    public boolean isEditable2() {
        return isRoot();
    }

    /**
     * Editable only while connected, and no longer once the worker has a disconnect pending.
     */
    @Override
    public synchronized boolean isEditable() {
        if (!(state instanceof ConnectionWorker))
            return false;

        ConnectionWorker worker = (ConnectionWorker)state;
        return !worker.hasPendingDisconnect();
    }

    public boolean isSpecial2() {
        return false;
    }

    public boolean hasPermission() {
        return app.isDataAllowed();
    }

    @Override
    public synchronized mail.Folder resolveSource(MailStore worker) throws MailException {
        if (source == null)
            source = worker.getRootFolder();
        return source;
    }

    @Override
    public TreeNode getParent() {
        return getParentFolder();
    }

    @Override
    public Folder getParentFolder() {
        return null;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVirtual() {
        return isRoot();
    }

    @Override
    public synchronized boolean isExpandable() {
        return state instanceof ConnectionWorker;
    }

    @Override
    public void setExpanded(boolean expanded) {
        refreshIfNeeded();
    }

    @Override
    public synchronized void refresh() {
        if (isExpandable()) {
            ConnectionWorker worker = (ConnectionWorker) state;
            worker.stop();
            remove(state);
        }
    }

    public MailStore getFolder() throws MailException {
        throw new UnsupportedOperationException("Folder: " + getName());
    }

    @Override
    public BackgroundTask getCurrent() {
        return state;
    }

    @Override
    public synchronized void remove(BackgroundTask task) {
        if (state == task) {
            state = null;
            app.postEvent(1, this);
            if (task instanceof ConnectionWorker) {
                // folder disconnected
                app.postEvent(41, this);
            }
        }
    }

    /**
     * Throws here, so getOrCreateChild fails for a type with no existing folder unless a subclass
     * overrides this.
     */
    protected Folder2 createChild(byte type, MailStore folder) throws MailException {
        throw new UnsupportedOperationException();
    }

    /**
     * Brings the folder tree in step with the server's folders: a folder new on the server is
     * added with the parents it lacks, and a synced folder the server no longer lists goes with
     * its subfolders. New folders and folders whose attributes changed go to changed, each after
     * its subfolders, since the caller saves them from the end. True when folders were added.
     */
    public boolean syncChildren(Collection remoteFolders, FolderList changed) throws MailException {
        boolean added = false;
        Set<Folder2> listed = new HashSet<>();
        // listed gathers every local folder found or created along any remote path, and it alone
        // decides which synced folders survive below.
        for (mail.Folder remote : (Collection<mail.Folder>) remoteFolders) {
            LinkedList<String> path = new LinkedList<>();
            // Builds the path root-first by walking ImapFolder parents until one whose toString is
            // empty, e.g. Reports under Work gives [Work, Reports]; a non-IMAP folder falls back
            // to its own name.
            for (mail.Folder f = remote; f instanceof ImapFolder && !f.toString().isEmpty(); f = ((ImapFolder) f).getParentFolder())
                path.addFirst(f.getName());
            if (path.isEmpty())
                path.add(remote.getName());
            Folder parent = this;
            Folder2 folder = null;
            boolean created = false;
            // After the loop, created and folder describe only the last path element, the folder
            // matching remote; intermediate parents created here keep noMessages = true.
            for (String name : path) {
                folder = parent.findChild(name);
                created = folder == null;
                if (created) {
                    folder = new Folder2(this, parent);
                    folder.setNameValue(name);
                    // a parent the server does not list holds no messages
                    folder.noMessages = true;
                    parent.addChild(folder);
                    // Inserted at the front, so a subfolder created later in the walk lands before
                    // its parent in changed.
                    changed.add(0, folder);
                    added = true;
                }
                listed.add(folder);
                parent = folder;
            }
            int attributes = remote.getAttributes();
            // Bit 2 set means subfolders exist, bit 1 clear means no messages: attributes 3 gives
            // subFolders true and noMessages false, attributes 0 gives false and true.
            boolean subFolders = (attributes & 2) != 0, noMessages = (attributes & 1) == 0;
            if (created) {
                byte type = remote.getType();
                // A server special type is kept only when no folder already has that type; type 0
                // or a taken type falls back to resolveSpecialType.
                if (type != 0 && findSpecialFolder(type) == null)
                    folder.specialType = type;
                else
                    folder.resolveSpecialType();
            } else if (folder.hasSubFolders == subFolders && folder.noMessages == noMessages) {
                continue;
            } else if (!changed.contains(folder)) {
                changed.add(0, folder);
            }
            folder.hasSubFolders = subFolders;
            folder.noMessages = noMessages;
        }
        // Parents come before their subfolders, so a folder that goes with its parent is seen
        // after the parent and not taken twice.
        List<Folder2> gone = new ArrayList<>();
        for (Folder2 f : collectFolders(null)) {
            // Non-synced folders and the inbox stay even when the server omits them.
            if (!listed.contains(f) && !f.isNonSynced() && !f.isInbox() && !hasRemovedAncestor(f, gone))
                gone.add(f);
        }
        for (Folder2 f : gone)
            f.deleteWithTransaction();
        return added;
    }

    /**
     * Linear scan: true when any folder already in gone is an ancestor of f.
     */
    private static boolean hasRemovedAncestor(Folder2 f, List<Folder2> gone) {
        for (Folder2 g : gone) {
            if (f.hasAncestor(g))
                return true;
        }
        return false;
    }

    @Override
    public synchronized void add(BackgroundTask task) {
        if (state != null) {
            state.cancel();
        }
        state = task;
        app.postEvent(1, this);
        if (task instanceof ConnectionWorker) {
            // folder connected
            app.postEvent(40, this);
        }
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs connectFolder on the main thread with the given worker and reason.
     */
    public synchronized void connectAsync(final ConnectionWorker worker, final String reason) {
        AbstractFolder f = this;
        AppUtils.runOnMainThread(() -> f.connectFolder(worker, reason));
    }

    /**
     * Drops the worker if it is still current; with a non-null reason and nothing else current,
     * shows an ErrorToast that scheduleHide(20) removes later. A null reason only clears the
     * worker.
     */
    private synchronized void connectFolder(ConnectionWorker worker, String reason) {
        remove(worker);
        if (getCurrent() == null && reason != null) {
            ErrorToast err = new ErrorToast(app, this, reason);
            err.scheduleHide(20);
            add(err);
        }
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        throw new IllegalStateException();
    }

    /**
     * Returns the first child whose isInbox is true, or null when there are no children;
     * refreshIfNeeded uses it to time the EmptyFolderTask.
     */
    public synchronized Folder2 findConnectedChild() {
        List list = children;
        if (list != null)
            for (Folder2 folder : (List<Folder2>) list) {
                if (folder.isInbox())
                    return folder;
            }
        return null;
    }

    @Override
    protected String getTableName() {
        throw new IllegalStateException();
    }

    public Folder2 getChild(byte type) throws MailException {
        return getOrCreateChild(type, null);
    }

    /**
     * Tries an existing special folder of that type first, so createChild runs only when none
     * exists; the lock keeps two callers from both creating one.
     */
    public synchronized Folder2 getOrCreateChild(byte type, MailStore folder) throws MailException {
        Folder2 child = findSpecialFolder(type);
        if (child == null)
            child = createChild(type, folder);

        return child;
    }

    /** On a metered network, flag changes are uploaded only if the settings allow it. */
    public boolean isLowBandwidth() {
        return app.networkRestricted;
    }

    /** Sent messages are uploaded to the account's Sent folder, when it has one on the server. */
    public boolean isSaveSentEnabled() {
        return isRoot() && findSpecialFolder((byte) 3) != null;
    }

    /**
     * Reads use the app's main database, while getWriteDatabase uses the settings database.
     */
    public SQLiteDatabase getReadDatabase() {
        return app.getDatabase();
    }

    public Drawable getIcon() {
        throw new IllegalStateException();
    }

    public Uri getUri() {
        return app.config.notificationSound;
    }

    public ArrayList<MailMessage> getMessages(MailMessage message) {
        throw new IllegalStateException();
    }

    protected SQLiteDatabase getWriteDatabase() {
        return app.getSettingsDatabase();
    }
}
