/*
 * Abstract tree list of folder items that refreshes or expands rows when it receives change codes,
 * and works out a folder's hidden state from the account above it.
 */
package com.elnerel.PM.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;

public abstract class FolderTreeFragment extends TreeListFragment<Folder.FolderItem> {
    @Override
    protected int getItemTypeCount() {
        return 4;
    }

    @Override
    public void onItemChanged(int code, Object param) {
        switch (code) {

            // folder changed
            case 2: {
                final Folder folder2 = (Folder) param;
                //noinspection SuspiciousMethodCalls
                Folder.FolderItem fi=findEntry(folder2);
                // An inbox with no row of its own refreshes its account's row instead.
                if (fi == null && folder2.isInbox()) {
                    //noinspection SuspiciousMethodCalls
                    fi = findEntry(folder2.getAccount());
                }
                if (fi != null)
                    refreshRow(fi);
                break;
            }

            // expand account
            case 20: {
                //noinspection RedundantCast
                final Folder.FolderItem fi = (Folder.FolderItem) findEntry((Folder) param);
                if (fi != null)
                    toggleExpand(fi);
                break;
            }
        }
    }

    /**
     * Climbs the parent links to the nearest account item and returns that account's selected
     * flag; returns false when no ancestor is an account.
     */
    public boolean isHidden(Folder.FolderItem folderItem) {
        while (folderItem != null) {
            if (folderItem instanceof Account.AccountItem) {
                return ((Account.AccountItem) folderItem).selected;
            }
            folderItem = (Folder.FolderItem) folderItem.parent;
        }
        return false;
    }
}
