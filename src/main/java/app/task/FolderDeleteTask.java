/*
 * Renames a folder on the server and locally. runWork flushes pending changes, renames the server
 * folder, clears the cache, saves the new name and posts event 5. For non-synced folders, run()
 * performs the same local rename and event without contacting the server.
 */
package app.task;

import mail.MailException;
import mail.MailStore;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.R;

public class FolderDeleteTask extends MailTask implements Runnable {

  private final String folderName;

  public FolderDeleteTask(Folder2 target, String name) {
    super(target.account, target);
    folderName = name;
    // Non-synced folders skip the account queue and start at once with this task as the Runnable.
    if (target.isNonSynced()) start2(this);
    else account.enqueue(this);
  }

  @Override
  protected String mapFolderName(String folderName) {
    return app.getString(R.string.mf_delete, item.getName(), folderName);
  }

  @Override
  protected boolean runWork(MailStore store) throws MailException {
    mail.Folder folder = item.resolveSource(store);
    applyChanges(folder, false);
    folder.renameInParent(folderName);
    item.setNameValue(folderName);
    item.setCache(null);
    item.saveName();
    app.postEvent(5, item);
    return true;
  }

  @Override
  protected boolean isNotifyOnFail() {
    return true;
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.delete_folder);
  }

  @Override
  public void run() {
    item.setNameValue(folderName);
    item.saveName();
    app.postEvent(5, item);
    unregisterOnUi();
  }
}
