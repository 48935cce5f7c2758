/*
 * Copies a set of messages from one folder into a target folder that may belong to another
 * account, creating a typed target on demand. runWork drops messages the server no longer has and
 * copies the rest. When the server reports UIDs under the target's known UID validity, it also
 * stores local copies. finishTransfer then flags the originals, removes them from the source and
 * applies cleanup per account type. run is the path that builds the copies from the database
 * alone. Progress is throttled and exposed through getMax.
 */
package app.task;

import mail.Connection;
import mail.MailException;
import mail.MailStore;
import pop.PopFolder;
import mail.imap.ImapFolder;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import android.database.sqlite.SQLiteDatabase;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Работа с сервером - перемещение сообщений */
public class MessageCopyTask extends MailTask implements Connection.ProgressListener, Runnable {

  /**
   * Private copies of the caller's messages, so removals in runWork leave the caller's collection
   * untouched; their order matches the server query result and the returned UIDs.
   */
  private final ParentedList.Changed messages;
  /**
   * Null means runWork looks up or creates the account's child of folderType.
   */
  private Folder2 targetFolder;
  public final String label;
  public boolean autoFinish = true;
  /**
   * Last reported progress in thousandths, -1 before any report.
   */
  private int progress = -1;
  private final boolean trackChanges;
  private long lastProgressTime;
  private final SQLiteDatabase database;
  private final byte folderType;
  private final AbstractFolder rootFolder;

  public MessageCopyTask(ProfiMailApp app, Folder2 item, Folder2 targetFolder, byte targetType, Collection<Message2> messages, boolean trackChanges) {
    super(item.getAccount(), item);
    this.targetFolder = targetFolder;
    folderType = targetType;
    this.trackChanges = trackChanges;
    this.messages = new ParentedList.Changed(item);
    for (Message2 src : messages) {
      this.messages.add(new Message2(src));
    }
    // The target's account, falling back to the source account when no target folder is given.
    rootFolder = targetFolder == null ? account : targetFolder.getAccount();
    database = this.app.getDatabase();
    String name = targetFolder == null ? this.app.getString(Folder2.FOLDER_NAME_RES[targetType]) : targetFolder.getName();
    // For example, a target 'Archive' in account B copied from account A gives 'B/Archive'; within
    // the same account the label is just 'Archive'.
    label = item.account == rootFolder ? name : rootFolder.getName() + "/" + name;
  }

  public MessageCopyTask(ProfiMailApp app, Folder2 item, Folder2 targetFolder, Collection<Message2> messages) {
    this(app, item, targetFolder, (byte)0, messages, true);
  }

  private MailStore resolveStore(MailStore inStore) throws MailException {
    final AbstractFolder currentFolder = item.getAccount();
    // When the target lives in another account, that account's store replaces the one passed in.
    return currentFolder == rootFolder ? inStore : rootFolder.getFolder();
  }

  private void saveCopiedMessages(ImapFolder.CopyUidResult copyResult) {

    final SQLiteDatabase db = database;
    db.beginTransaction();
    try {
      ListChangeListener.SortedMessageList list = new ListChangeListener.SortedMessageList(targetFolder, ListChangeListener.SortedMessageList.SORT_DATE);
      for (int i = 0; i < messages.size(); i++) {
        final Object uid = copyResult.destUids[i];
        // A UID the target already holds is skipped with a warning, so the same message is not
        // stored twice.
        if (targetFolder.hasMessageUid(uid)) {
          AppUtils.logWarning("Message with UID %d already exist", uid);
          continue;
        }
        long sourceId = ((Message2) messages.get(i)).rowId;

        MailMessage sourceMsg = app.loadMessage(sourceId);

        // Source rows that can no longer be loaded are skipped without a message.
        if (sourceMsg != null) {
          MailMessage mm = new MailMessage(targetFolder);
          sourceMsg.copyTo(mm);
          mm.setUid(uid);
          list.add(mm);
        }
      }
      if (!list.isEmpty()) {
        app.postEvent(101, list);
        targetFolder.scheduleSave();
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  protected boolean runWork(MailStore store) throws MailException {
    mail.Folder sourceFolder = item.resolveSource(store);
    store = resolveStore(store);
    if (targetFolder == null) targetFolder = account.getOrCreateChild(folderType, store);
    boolean wasOpen;
    // The check and the open run under the folder's lock; wasOpen records whether this task opened
    // it and must apply changes at the end.
    synchronized (sourceFolder) {
      wasOpen = sourceFolder.isOpen();
      if (!wasOpen) sourceFolder.open();
    }

    final List<mail.Message2> list = queryMessages(sourceFolder, messages, true);

    List<mail.Message2> copyMessages = new ArrayList<>(list.size());
    MessageBatch destFolder = null;
    if (trackChanges) destFolder = new MessageBatch(sourceFolder);
    // Walks backwards so messages.remove(i) does not shift indexes still to be visited, and add(0,
    // …) keeps the original order. For example, results [a, null, c] remove index 1 and leave
    // copyMessages [a, c], matching messages.
    for (int i = list.size(); --i >= 0; ) {
      mail.Message2 msg = list.get(i);
      final Message2 m = (Message2) messages.get(i);
      if (msg != null) {
        copyMessages.add(0, msg);
        if (destFolder != null) destFolder.addMessage(m, msg);
      } else {
        messages.remove(i);
        if (destFolder != null) destFolder.add(m);
      }
    }
    if (destFolder != null) destFolder.commit(database);
    ImapFolder.CopyUidResult copyResult = sourceFolder.copyMessages(copyMessages, targetFolder.resolveSource(store), this);
    // Local copies are made only when the server returns UIDs and their UID validity equals the
    // value stored for the target.
    if (copyResult != null && copyResult.uidValidity == targetFolder.serverUid)
      saveCopiedMessages(copyResult);
    finishTransfer(sourceFolder, copyMessages, true);
    // Only a folder that this task opened gets applyChanges here.
    if (!wasOpen)
      applyChanges(sourceFolder, false);
    return true;
  }

  /**
   * Sets flag 2 on each transferred message, batches it with its server message and commits the
   * batch. Cleanup then depends on the account: offline, changes are applied for copies; a root
   * account expunges the UIDs and falls back to a full expunge on any error; a special2 account
   * delegates to the POP folder. Returns true only on the POP path when isCopy is false.
   */
  public boolean finishTransfer(mail.Folder folder, List<mail.Message2> copyMessages, boolean isCopy) throws MailException {
    MessageBatch batch = new MessageBatch(folder);
    final SQLiteDatabase db = database;
    db.beginTransaction();
    try {
      for (int i = 0; i < copyMessages.size(); i++) {
        // Relies on messages and copyMessages having the same order and length, which runWork sets
        // up.
        final Message2 m = (Message2) messages.get(i);
        m.setFlag(2, true);
        batch.addMessage(m, copyMessages.get(i));
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    app.postEvent(100, messages);
    try {
      // A failed batch commit is only logged, so the cleanup and deletion below still run.
      batch.commit(db);
    } catch (MailException e) {
      e.printStackTrace();
    }
    boolean expunge = false;
    if (!app.isNetworkConnected()) {
      if (isCopy) applyChanges(folder, false);
    } else if (account.isRoot()) {
      final ImapFolder imapFolder = (ImapFolder)folder;
      try {
        imapFolder.expungeUids(copyMessages);
      } catch (Exception e) {
        imapFolder.expunge();
      }
    } else if (account.isSpecial2()) {
      PopFolder pf = (PopFolder) folder;
      pf.applyPopChanges(copyMessages, isCopy);
      expunge = !isCopy;
    }
    // The originals are removed from the source folder in every branch.
    item.deleteMessages(messages);
    return expunge;
  }

  @Override
  public void onProgress(float value) {
    // The assignment inside the comparison stores the new value and compares it with the old one;
    // 0.5 gives 500. finishTask runs only on a change, and only on the first report or when more
    // than 16 ms have passed since the last call.
    if (progress != (progress = (int) (value * 1000))) {
      long time = System.currentTimeMillis();
      long elapsed = time - lastProgressTime;
      if (lastProgressTime == 0 || elapsed > 16) {
        lastProgressTime = time;
        finishTask();
      }
    }
  }

  @Override
  public int getMax() {
    // Returns the current progress in thousandths rather than a fixed maximum.
    return progress;
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.message_copy, label);
  }

  /**
   * Builds copies in the target from the database. Syncable originals are kept, flagged 2 and
   * reported as event 100; the others are deleted from the database and their ids sent as event
   * 102. The new copies go out as event 101, and the target is scheduled for saving.
   */
  @Override
  public void run() {
    final SQLiteDatabase db = database;
    ListChangeListener.SortedMessageList list = new ListChangeListener.SortedMessageList(targetFolder, ListChangeListener.SortedMessageList.SORT_DATE);
    Collection<Message2> removed = null;
    ParentedList.Changed undownloaded = null;
    ListChangeListener.IdList ids = null;
    db.beginTransaction();
    try {
      for (int i = 0; i < messages.size(); i++) {
        Message2 src = (Message2) messages.get(i);
        long sourceId = src.rowId;
        MailMessage sourceMsg = app.loadMessage(sourceId);
        if (sourceMsg != null) {
          MailMessage mm = new MailMessage(targetFolder);
          sourceMsg.copyTo(mm);
          list.add(mm);
          if (src.isSyncable()) {
            if (undownloaded == null) undownloaded = new ParentedList.Changed(item);
            undownloaded.add(src);
            src.setFlag(2, true);
          } else {
            // The removed list and the id list are created together, on the first message that is
            // not syncable.
            if (removed == null || ids == null) {
              removed = new ArrayList<>();
              ids = new ListChangeListener.IdList(item);
            }
            removed.add(src);
            ids.add(src.rowId);
          }
        }
      }
      if (removed != null) Message2.deleteFromDb(db, removed);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    // Events are posted only after the transaction has ended.
    if (ids != null) app.postEvent(102, ids);
    if (undownloaded != null) app.postEvent(100, undownloaded);
    if (!list.isEmpty()) {
      app.postEvent(101, list);
      targetFolder.scheduleSave();
    }
    unregisterOnUi();
  }

  @Override
  protected void notifyUser() {
    // Setting autoFinish to false suppresses the user notification.
    if (autoFinish) super.notifyUser();
  }
}
