/*
 * Fetches the store's folder list, merges it into the account's folder tree and saves each merged
 * folder to the database. The folder view refreshes only when the merge added something, failures
 * are reported to the user, and notifyUser is overridden to do nothing.
 */
package app.task;

import mail.MailException;
import mail.MailStore;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.FolderList;
import com.elnerel.PM.R;

import java.util.Collection;

public class EmptyFolderTask extends MailTask {

  public EmptyFolderTask(AbstractFolder item) {
    super(item, null);
  }

  @Override
  protected boolean runWork(MailStore store) throws MailException {
    FolderList folders = new FolderList();
    Collection remoteFolders = store.getFolders(true);
    // syncChildren fills folders with the merged entries and returns whether any were added, and
    // that flag alone decides the refresh below.
    boolean added = account.syncChildren(remoteFolders, folders);
    int iSub = folders.size();
    while (--iSub >= 0)
      ((Folder2) folders.get(iSub)).saveToDb(account.rowId);
    if (added) {
      app.refreshFoldersDelayed();
      app.postEvent(20, account);
    }
    return true;
  }

  @Override
  protected boolean isNotifyOnFail() {
    return true;
  }

  @Override
  public TaskQueue getQueue() {
    return account;
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.refresh_folders);
  }

  @Override
  protected void notifyUser() {
  }
}
