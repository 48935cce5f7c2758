/*
 * Moves a folder under a new parent, on the server through runWork, or only locally through run
 * when the folder is non-synced. Both paths end in moveFolder, which relinks the folder in the
 * in-memory tree, persists the parent and posts event 6 with the folder and its old parent.
 */
package app.task;

import mail.MailException;
import mail.MailStore;

import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import android.util.Pair;

public class FolderMoveTask extends MailTask implements Runnable {

  private final Folder2.FolderItem folder;
  private final Folder newParent;

  public FolderMoveTask(ProfiMailApp app, Folder2.FolderItem source, Folder target) {
    super(target.getAccount(), source.getFolder());
    this.folder = source;
    newParent = target;
    if (item.isNonSynced()) start2(this);
    else account.enqueue(this);
  }

  private void moveFolder() {
    // The old parent is captured first because item.parent is overwritten below and the event
    // still needs it.
    final Folder oldParent = item.parent;
    oldParent.removeChild(item);
    item.parent = newParent;
    newParent.addChild(item);
    item.saveParent();
    app.postEvent(6, new Pair<>(item, oldParent));
  }

  @Override
  protected String mapFolderName(String folderName) {
    return app.getString(R.string.mf_move, folder.getTitle(), folderName);
  }

  @Override
  protected boolean runWork(MailStore store) throws MailException {
    mail.Folder targetFolder = item.resolveSource(store);
    applyChanges(targetFolder, false);
    mail.Folder newFolder = newParent.resolveSource(store);
    // The local tree changes only after the server move returns; if moveTo throws, moveFolder is
    // skipped and the tree keeps the old parent.
    targetFolder.moveTo(newFolder);
    item.setCache(null);
    moveFolder();
    return true;
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.folder_move);
  }

  @Override
  public void run() {
    moveFolder();
    unregisterOnUi();
  }
}
