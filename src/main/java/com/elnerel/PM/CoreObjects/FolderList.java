package com.elnerel.PM.CoreObjects;

import java.util.ArrayList;

/**
 * Folders collected from a tree by Folder.collectFolders, in tree order.
 */
@SuppressWarnings("serial")
public class FolderList extends ArrayList<Folder2> {
	/**
	 * Decides for each folder: 0 takes it, 1 skips it but visits its subfolders, 2 skips it with
	 * its subfolders. These are the values of Folder2.disabled.
	 */
	public interface Filter {
		int filter(Folder2 folder);
	}
}
