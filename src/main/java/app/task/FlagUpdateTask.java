/*
 * Pushes local flag changes of a folder's messages to the server and, outside special folders,
 * moves deleted messages to the trash. The constructor splits the messages: syncable deleted ones
 * with dirty bit 2 go to a copy task, the rest stay pending. runWork first applies the pending
 * flags in one batch, optionally expunging deleted messages on the server and removing them
 * locally. It then pushes flag 16 for the trashed messages and runs the copy task on the same
 * store.
 */
package app.task;

import mail.Folder;
import mail.MailException;
import mail.MailStore;

import android.database.sqlite.SQLiteDatabase;

import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FlagUpdateTask extends MailTask {
    /**
     * Messages whose flags still need pushing; emptied once runWork has saved them.
     */
    private final List pending = new ArrayList();
    private final TaskQueue owner;
    private MessageCopyTask trashTask;
    /**
     * Messages split off for the trash move; non-null exactly when trashTask is set.
     */
    private Collection trashed;

    public FlagUpdateTask(Folder2 folder, TaskQueue owner, Collection flagged) {
        super(folder.account, folder);
        this.owner = owner;
        pending.addAll(flagged);
        if (account.isEnabled() && account.isVisible()) {
            // Folders of special type 4, the type looked up as trash below, and of types 2, 8 and
            // 5 skip the split, so every message stays pending.
            switch (folder.specialType) {
            case 2:
            case 8:
            case 4:
            case 5:
                break;
            default:
                final Folder2 trash = account.findSpecialFolder((byte) 4);
                // Walks backwards so pending.remove(i) does not shift indices still to be visited.
                int i = pending.size();
                while (--i >= 0) {
                    Message2 item = (Message2) pending.get(i);
                    if ((item.getDirtyBits() & 2) != 0) {
                        // Messages with dirty bit 2 that are not deleted or not syncable stay
                        // pending.
                        if (!item.isDeleted() || !item.isSyncable())
                            continue;
                        if (trashed == null)
                            trashed = new ArrayList();
                        trashed.add(item);
                        pending.remove(i);
                    }
                }
                if (trashed != null) {
                    AppUtils.logDebug("Moving messages to trash: " + trashed.size());
                    // The copy task is only built here; runWork runs it after the flag pass.
                    trashTask = new MessageCopyTask(app, folder, trash, (byte) 4, trashed, false);
                }
            }
        }
    }

    @Override
    protected boolean runWork(MailStore store) throws MailException {
        final Folder folder = item.resolveSource(store);
        if (!pending.isEmpty()) {
            // With the isFlag2 setting on, deleted messages are also expunged on the server and
            // removed locally.
            final boolean mirror = app.config.isFlag2();
            ensureOpen(folder);
            final MessageBatch updateBatch = new MessageBatch(folder);
            // The loop pairs remote result i with pending message i; a null result still records
            // the local flags through add.
            List resultSet = queryMessages(folder, pending, false);
            Collection toRemove = new ArrayList();
            List toExpunge = mirror ? new ArrayList() : null;
            for (int i = 0; i < resultSet.size(); ++i) {
                Message2 item = (Message2) pending.get(i);
                mail.Message2 remoteMessage = (mail.Message2) resultSet.get(i);
                if (remoteMessage != null)
                    updateBatch.addMessage(item, remoteMessage);
                else
                    updateBatch.add(item);
                // Every deleted message is removed locally, but only those found on the server are
                // expunged.
                if (toExpunge != null && item.isDeleted()) {
                    toRemove.add(item);
                    if (remoteMessage != null)
                        toExpunge.add(remoteMessage);
                }
            }
            updateBatch.applyFlagChanges();
            if (toExpunge != null && !toExpunge.isEmpty()) {
                // If this throws, runWork exits before the local save and delete below.
                saveMessages(folder, toExpunge);
            }
            final SQLiteDatabase database = app.getDatabase();
            // The batch save and the local delete commit together or not at all.
            database.beginTransaction();
            try {
                updateBatch.saveMessages(database);
                if (!toRemove.isEmpty())
                    item.deleteMessages(toRemove);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            pending.clear();
        }
        if (trashTask != null) {
            finishTask();
            final List increasedDirtyBits = new ArrayList();
            Iterator it = trashed.iterator();
            while (it.hasNext()) {
                final Message2 item = (Message2) it.next();
                // Unseen messages, and those already carrying dirty bit 0x10, get flag 16 set and
                // pushed before the move.
                if (!item.isSeen() || (item.getDirtyBits() & 0x10) != 0) {
                    item.setFlag(16, true);
                    increasedDirtyBits.add(item);
                }
            }
            if (!increasedDirtyBits.isEmpty()) {
                synchronized (folder) {
                    ensureOpen(folder);
                    final List remoteMessages = queryMessages(folder, increasedDirtyBits, false);
                    final MessageBatch updateBatch = new MessageBatch(folder);
                    for (int i = 0; i < remoteMessages.size(); ++i) {
                        Message2 local = (Message2) increasedDirtyBits.get(i);
                        mail.Message2 remote = (mail.Message2) remoteMessages.get(i);
                        if (remote != null) {
                            // The copy masks dirty bits to 0x10, so this batch pushes only that
                            // flag and none of the message's other pending changes.
                            updateBatch.addMessage(new Message2(local) {
                                @Override
                                public int getDirtyBits() {
                                    return super.getDirtyBits() & 0x10;
                                }
                            }, remote);
                        }
                    }
                    updateBatch.applyFlagChanges();
                }
                SQLiteDatabase database = app.getDatabase();
                try {
                    database.beginTransaction();
                    // After the push, dirty bit 16 is cleared on each message within one
                    // transaction.
                    for (Object aIncreasedDirtyBits : increasedDirtyBits) {
                        ((Message2) aIncreasedDirtyBits).clearDirtyBits(16);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // The trash copy runs last, on the same store, once the flags are on the server.
            trashTask.runWork(store);
        }
        return true;
    }

    @Override
    protected void notifyUser() {
    }

    @Override
    protected String mapFolderName(String targetFolder) {
        // Null makes openTarget skip the toast and the error row.
        return null;
    }

    @Override
    public String getName() {
        return "Updating flags";
    }

    public static class TrashFlagUpdateTask extends FlagUpdateTask {
        public TrashFlagUpdateTask(Folder2 owner, Collection messages) {
            // The folder serves as its own task queue.
            super(owner, owner, messages);
        }

        @Override
        public void unregister() {
            super.unregister();
            // After unregistering, the folder's dirty state is cleared.
            item.setDirty(false);
        }
    }

    @Override
    public TaskQueue getQueue() {
        return owner;
    }

    @Override
    public CharSequence getTitle() {
        // Once only the trash move is left, the title names the move and its target label.
        if (pending.isEmpty() && trashTask != null)
            return app.getString(R.string.moving_messages, trashTask.label);
        return app.getString(account.isSpecial2() ? R.string.syncing_flags : R.string.task_updating_flags);
    }
}
