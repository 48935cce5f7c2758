/*
 * Uploads local messages to the folder on the server, creating the server folder and saving the
 * local folder record first when needed. The constructor queues the task in the folder and
 * reserves each message's row id in the account's pendingIds until detach releases them. runWork
 * appends the messages in one call, reporting progress through onProgress. If the server returns
 * UIDs for the folder's known UID validity, they are written to the local rows; otherwise all
 * messages count as unsent and are deleted locally, and unregister expands the folder.
 */
package app.task;

import mail.Connection;
import mail.Folder;
import mail.MailException;
import mail.MailStore;

import android.database.sqlite.SQLiteDatabase;

import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mail.imap.ImapFolder;

public class UploadTask extends MailTask implements Connection.ProgressListener {
    private final Collection messages;
    private final TaskQueue owner;
    private final int titleRes;
    /**
     * Progress in thousandths; -1 until the first report.
     */
    private int lastPercent = -1;
    /**
     * Time of the last progress refresh, used to limit refreshes to one per 16 ms.
     */
    private long startTime;
    Collection unsent = new ArrayList();

    public UploadTask(Folder2 folder, Collection messages, int titleRes) {
        super(folder.account, folder);
        this.messages = messages;
        this.titleRes = titleRes;
        owner = folder;
        owner.add(this);
        // pendingIds belongs to the account, so adds and removes lock it.
        synchronized (account.pendingIds) {
            for (Object msg1 : messages) {
                Message2 msg = (Message2) msg1;
                account.pendingIds.add(msg.rowId);
            }
        }
        AppUtils.logDebug("Uploading messages: " + messages.size());
    }

    @Override
    protected void detach() {
        super.detach();
        synchronized (account.pendingIds) {
            for (Object msg1 : messages) {
                Message2 msg = (Message2) msg1;
                account.pendingIds.remove(msg.rowId);
            }
        }
    }

    @Override
    public TaskQueue getQueue() {
        return owner;
    }

    @Override
    public String getName() {
        return "Uploading messages";
    }

    @Override
    public int getProgress() {
        return lastPercent;
    }

    @Override
    public CharSequence getTitle() {
        return app.getString(titleRes);
    }

    @Override
    public void unregister() {
        // Only uploads of more than one message notify the user.
        if (messages.size() > 1)
            notifyUser();
        detach();
        if (!unsent.isEmpty())
            item.setExpanded(true);
    }

    @Override
    protected boolean runWork(MailStore store) throws MailException {
        final SQLiteDatabase db = app.getDatabase();
        final Folder imapFolder = item.resolveSource(store);
        if (!imapFolder.exists()) {
            // A newly created server folder may report a different UID validity; then queueUploads
            // runs and the new value is stored.
            imapFolder.create(3);
            if (imapFolder instanceof ImapFolder) {
                int uidValidity = ((ImapFolder)imapFolder).getUidValidity();
                if (item.serverUid != uidValidity) {
                    item.queueUploads();
                    item.setServerUid(uidValidity);
                }
            }
        }
        // A folder not yet synced gets its name, flags and UID validity saved in one transaction.
        if (item.isNonSynced()) {
            item.nonSynced = false;
            db.beginTransaction();
            try {
                if (item.usesDefaultName()) {
                    item.setNameValue(item.getName());
                    item.saveName();
                }
                item.saveFlags();
                if (imapFolder instanceof ImapFolder)
                    item.setServerUid(((ImapFolder)imapFolder).getUidValidity());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        ensureOpen(imapFolder);
        final mail.MailSession currentSession = new mail.MailSession(app.getCacheDir());
        final List toUpload = new ArrayList();
        for (Object item1 : messages) {
            final Message2 item = (Message2) item1;
            // Only messages that are dirty-visible and locked are sent; those whose message cannot
            // be loaded are skipped as well.
            if (!item.isDirtyVisible() || !item.isLocked())
                continue;
            MailMessage msg = app.loadMessage(item.rowId);
            if (msg != null)
                toUpload.add(msg.new MimeBuilder((Account) account, currentSession));
        }
        // Nothing to send counts as success.
        if (toUpload.isEmpty())
            return true;
        final ImapFolder.CopyUidResult copyUidResult = imapFolder.appendMessages(toUpload, this);
        // Index i pairs each builder's message with destUids[i]; a null result or a changed UID
        // validity leaves the UIDs unknown.
        if (copyUidResult != null && copyUidResult.uidValidity == item.serverUid) {
            final Collection changed = new ParentedList.Changed(item);
            try {
                db.beginTransaction();
                for (int i = 0; i < toUpload.size(); ++i) {
                    final Message2 item = ((MailMessage.MimeBuilder)toUpload.get(i)).getMessage();
                    item.setUid(copyUidResult.destUids[i]);
                    item.updateFlagsInDb(0, 24576);
                    changed.add(item);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Event 100 carries the changed messages after the commit.
            app.postEvent(100, changed);
        } else {
            // Every message of the task, not only those built for upload, is counted as unsent.
            unsent.addAll(messages);
        }
        if (!unsent.isEmpty())
            item.deleteMessages(unsent);
        return true;
    }

    @Override
    public void onProgress(float progress) {
        // Compares and stores in one step: progress 0.4567 becomes 456, and a repeated value
        // returns early.
        if (lastPercent == (lastPercent = (int)(progress*1000)))
            return;
        long now = System.currentTimeMillis();
        // Refreshes on the first report, then at most once per 16 ms.
        if (startTime == 0 || now - startTime > 16) {
            startTime = now;
            finishTask();
        }
    }
}
