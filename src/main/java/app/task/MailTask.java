/*
 * Base for background mail jobs bound to one account and folder, run by a connection worker
 * against a mail store. Subclasses implement runWork and the title; the base supplies helpers to
 * open, close and expunge server folders and to fetch the server messages matching local ones. A
 * task sits in its folder's task queue, and detach takes it out of both the worker and the queue
 * when it is done, cancelled or failed. openTarget detaches and can post a temporary error row
 * into the queue.
 */
package app.task;

import mail.Folder;
import mail.MailException;
import mail.MailStore;

import pop.PopFolder;

import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.BackgroundTask;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mail.imap.ImapFolder;

public abstract class MailTask extends BackgroundTask {
    protected final AbstractFolder account;
    protected final Folder2 item;
    /**
     * Set by cancel; volatile so the write is seen by other threads.
     */
    protected volatile boolean cancelled2;
    /**
     * Worker running this task, or null; told when the task finishes or is cancelled.
     */
    ConnectionWorker parent;

    protected MailTask(AbstractFolder account, Folder2 item) {
        super(account.app);
        this.account = account;
        this.item = item;
    }

    @Override
    protected void unregister() {
        // Detaches before notifyUser, so the task is already out of its queue when a subclass
        // notifies.
        detach();
        notifyUser();
    }

    protected abstract boolean runWork(MailStore store) throws MailException, IOException;

    protected void onFailed(MailException e) {
        detach();
    }

    protected void applyChanges(Folder folder, boolean resync) throws MailException {
        // Locks the folder, as ensureOpen does, so callers that also lock it do not interleave on
        // one folder.
        synchronized (folder) {
            try {
                if (folder.isOpen())
                    folder.close(resync);
            } finally {
                // The cache is dropped even if close throws.
                item.setCache(null);
            }
        }
    }

    protected void finishQuietly(Folder folder) {
        synchronized (folder) {
            try {
                folder.forceClose();
            } catch (MailException e) {
                // Close failures are only logged; the cache is still cleared.
                e.printStackTrace();
            } finally {
                item.setCache(null);
            }
        }
    }

    protected void saveMessages(Folder folder, Collection messages) throws MailException {
        // isRoot accounts use IMAP and expunge by UID, falling back to expunge() if that throws;
        // isSpecial2 accounts store through the POP folder instead.
        if (account.isRoot()) {
            ImapFolder imapFolder = (ImapFolder)folder;
            try {
                imapFolder.expungeUids(messages);
            } catch (Exception e) {
                imapFolder.expunge();
            }
        } else if (account.isSpecial2()) {
            ((PopFolder)folder).storeMessages(messages, true);
        }
    }

    @Override
    public abstract CharSequence getTitle();

    public int getIcon() {
        return R.drawable.ic_menu_refresh;
    }

    @Override
    public TaskQueue getQueue() {
        return item;
    }

    /**
     * Called once the task waits on the account's connection: the row of its queue is redrawn,
     * if the task is shown there.
     */
    public void start() {
        TaskQueue queue = getQueue();
        // Only the queue's current task posts redraw event 16.
        if (queue != null && queue.getCurrent() == this)
            app.postEvent(16, queue);
    }

    @Override
    public void cancel() {
        // Runs once; a later cancel of a cancelled task does nothing.
        if (!isCancelled()) {
            cancelled2 = true;
            if (parent != null) {
                parent.onTaskDone(this);
                parent.removeTask(this);
            }
            super.cancel();
            if (isNotifyOnFail())
                app.showToast(app.getString(R.string.task_failed, getTitle()));
        };
    }

    /**
     * Check if we should notify user about task been cancelled.
     */
    protected boolean isNotifyOnFail() {
        return false;
    }

    protected void detach() {
        if (parent != null)
            parent.onTaskDone(this);
        TaskQueue queue = getQueue();
        if (queue != null)
            queue.remove(this);
    }

    protected final void detachAsync() {
        // Lets code off the main thread detach on the main thread.
        AppUtils.runOnMainThread(this::detach);
    }

    public void openTarget(String targetFolder) {
        detach();
        // Subclasses can rename the target or return null to show nothing.
        String targetFolderName = mapFolderName(targetFolder);
        if (targetFolderName != null) {
            app.showToast(targetFolderName);
            addNotification(targetFolderName);
        }
    }

    protected String mapFolderName(String targetFolder) {
        return targetFolder;
    }

    protected final void openAsync(final String targetFolder) {
        AppUtils.runOnMainThread(() -> doOpen(targetFolder));
    }

    private void doOpen(String targetFolder) {
        openTarget(targetFolder);
    }

    protected void addNotification(String targetFolderName) {
        TaskQueue queue = getQueue();
        // Adds the error row only when the queue has no current task, so a running task is not
        // displaced.
        if (queue == null || queue.getCurrent() != null || targetFolderName == null)
            return;
        final ErrorToast toast = new ErrorToast(app, queue, targetFolderName);
        toast.scheduleHide(10);
        queue.add(toast);
    }

    protected static List queryMessages(Folder folder, Collection messages, boolean notifyProgress) throws MailException {
        Collection resultSet;
        // POP folders are queried by getUid(), IMAP folders by getUidInt(); any other folder
        // yields an empty list.
        if (folder instanceof PopFolder) {
            final Collection uidList = new ArrayList(messages.size());
            for (Message2 item : (Collection<Message2>)messages)
                uidList.add(item.getUid());
            resultSet = ((PopFolder)folder).getMessageObjects(uidList, notifyProgress);
        } else if (folder instanceof ImapFolder) {
            final Collection uidList = new ArrayList(messages.size());
            for (Message2 item: (Collection<Message2>)messages)
                uidList.add(item.getUidInt());
            resultSet = ((ImapFolder)folder).getMessageObjects(uidList, notifyProgress);
        } else
            resultSet = Collections.EMPTY_LIST;
        return toList(resultSet);
    }

    protected static void ensureOpen(Folder folder) throws MailException {
        synchronized (folder) {
            if (!folder.isOpen())
                folder.open();
        }
    }

    private static List toList(Collection collection) {
        // Returns the collection itself when it is already a List or null, else copies it into an
        // ArrayList.
        return collection == null || collection instanceof List ? (List) collection : new ArrayList(collection);
    }

    protected Folder getStore(MailStore store) throws MailException {
        // Resolves the folder on the given store and opens it if needed.
        final Folder folder = item.resolveSource(store);
        ensureOpen(folder);
        return folder;
    }
}
