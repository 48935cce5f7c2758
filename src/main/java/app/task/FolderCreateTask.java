/*
 * Creates a folder under a parent. The constructor inserts a placeholder Folder2 into the parent,
 * marks the parent slot as loading and posts event 3, then starts at once for a silent folder or
 * queues on the account. runWork creates the folder on the server, reads its attributes and saves
 * it, while run saves it only locally. When the task is canceled or openTarget is called,
 * completeAdd removes the placeholder from the parent on a background thread.
 */
package app.task;

import mail.MailException;
import mail.MailStore;
import mail.imap.ImapFolder;

import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import app.util.AppUtils;

public class FolderCreateTask extends MailTask implements Runnable {

  private final String folderName;
  private final Folder.FolderItem parentSlot;
  private final Folder parentAccount;
  private final Folder2 newFolder;

  public FolderCreateTask(ProfiMailApp app, Folder.FolderItem parent, String label, boolean silent) {
    super(parent.getFolder().getAccount(), null);
    parentSlot = parent;
    folderName = label;
    parentAccount = parent.getFolder();
    newFolder = new Folder2(parentAccount.getAccount(), parentAccount);
    if (silent) newFolder.nonSynced = true;
    newFolder.setNameValue(label);
    parentAccount.addChild(newFolder);
    // The task is added to the new folder, which getQueue returns as this task's queue.
    newFolder.add(this);
    parent.setLoading(true);
    this.app.postEvent(3, newFolder);
    // A silent folder is marked non-synced and skips the account queue; start2 gets this task,
    // whose run() saves the folder without server calls.
    if (silent) start2(this);
    else account.enqueue(this);
  }

  private void completeAdd() {
    parentAccount.removeChild(newFolder);
    parentSlot.setLoading(false);
    app.postEvent(4, newFolder);
  }

  private void postAddFolder() {
    AppUtils.runInBackground(() -> completeAdd());
  }

  @Override
  protected String mapFolderName(String folderName) {
    // The format receives this task's folder name first and the passed name second.
    return app.getString(R.string.mf_create, this.folderName, folderName);
  }

  @Override
  public void openTarget(String name) {
    super.openTarget(name);
    postAddFolder();
  }

  @Override
  protected boolean runWork(MailStore store) throws MailException {
    mail.Folder folder = newFolder.resolveSource(store);
    try {
      // Creation is tried with argument 3 first; if that throws it is retried with 1, and an
      // exception from the retry leaves runWork.
      folder.create(3);
      if (folder instanceof ImapFolder) {
        try {
          // A failure to read the UID validity is only logged, so creation still counts as
          // successful.
          newFolder.serverUid = ((ImapFolder) folder).getUidValidity();
        } catch (MailException e) {
          e.printStackTrace();
        }
      }
    } catch (MailException e) {
      folder.create(1);
    }
    folder.setSubscribed(true);
    int attributes = folder.getAttributes();
    // Bit 2 sets hasSubFolders and a clear bit 1 sets noMessages; for example attributes 3 give a
    // folder with subfolders that can hold messages.
    newFolder.hasSubFolders = (attributes & 2) != 0;
    newFolder.noMessages = (attributes & 1) == 0;
    newFolder.resolveSpecialType();
    newFolder.saveToDb(newFolder.getParentFolder().getAccount().rowId);
    parentSlot.setLoading(false);
    return true;
  }

  @Override
  public String getName() {
    return "Creating folder";
  }

  @Override
  public TaskQueue getQueue() {
    return newFolder;
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.new_folder);
  }

  @Override
  public void cancel() {
    super.cancel();
    postAddFolder();
  }

  @Override
  public void run() {
    newFolder.saveToDb(account.rowId);
    parentSlot.setLoading(false);
    unregisterOnUi();
  }

}
