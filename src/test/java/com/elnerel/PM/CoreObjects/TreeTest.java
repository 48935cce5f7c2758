/*
 * Exercises TreeListFragment's expandFolder and collapseFolder on its flat entries list. The list
 * is filled with Node rows, whose checked state stands for expanded and whose children are built
 * afresh on each expansion. Tree.titles prints the list as indent level plus title. The second
 * test builds an unsaved account whose folders carry disabled values 0, 1 and 2. It checks which
 * folders the account and folder rows list, what collectFolders returns, and how ancestry and path
 * names are read.
 */
package com.elnerel.PM.CoreObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.cert.ListItem;

import com.elnerel.PM.Fragment.FolderTreeFragment;
import com.elnerel.PM.Fragment.TreeListFragment;
import com.elnerel.PM.ProfiMailApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Tree rows expand and collapse in a TreeListFragment, with the checked state as the expanded
 * state; folder rows list their subfolders, disabled ones only while hidden folders are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	/** A row whose children are made anew on each expansion. */
	static class Node extends TreeNode.CheckableTreeNode {
		final String title;
		final String[] childTitles;

		Node(String title, String... childTitles) {
			this.title = title;
			this.childTitles = childTitles;
		}

		@Override
		public boolean isSelectable() {
			// Rows without child titles report not selectable; the leaf x in the test stays
			// unexpanded and unchecked.
			return childTitles.length > 0;
		}

		@Override
		public Iterator iterateChildren() {
			List<Node> list = new ArrayList<>();
			for (String t : childTitles)
				list.add(t.equals("b") ? new Node("b", "b1") : new Node(t));
			return list.iterator();
		}

		/**
		 * These rows are never drawn here, so no view holder is made.
		 */
		@Override public ListItem.ViewHolder createViewHolder(ViewGroup parent) { return null; }
		@Override public CharSequence getTitle() { return title; }
		@Override public int getViewType() { return 0; }
		@Override public byte getTypeCode() { return 0; }
	}

	static class Tree extends TreeListFragment<ListItem> {
		@Override
		protected int getItemTypeCount() {
			return 1;
		}

		String titles() {
			StringBuilder sb = new StringBuilder();
			for (ListItem e : entries)
				sb.append(e.indentLevel).append(e.getTitle()).append(' ');
			return sb.toString().trim();
		}
	}

	@Test
	public void rowsExpandCollapseAndKeepTheirCheckedState() {
		Tree tree = new Tree();
		Node root = new Node("r", "a", "b");
		Node leaf = new Node("x");
		tree.entries.add(root);
		tree.entries.add(leaf);

		tree.expandFolder(root);
		assertTrue(root.getChecked());
		assertTrue(root.isExpanded());
		// Expanding r inserts a and b right after it at level 1, ahead of x.
		assertEquals("0r 1a 1b 0x", tree.titles());
		Node b = (Node) tree.entries.get(2);
		// Each inserted child gets the expanded row as its parent.
		assertSame(root, b.parent);

		// Expanding again changes nothing; a row without children never expands.
		tree.expandFolder(root);
		tree.expandFolder(leaf);
		assertEquals("0r 1a 1b 0x", tree.titles());
		assertFalse(leaf.getChecked());

		tree.expandFolder(b);
		assertEquals("0r 1a 1b 2b1 0x", tree.titles());
		// b1, at index 3, has root as an ancestor through b.
		assertTrue(tree.entries.get(3).hasAncestor(root));

		tree.collapseFolder(root);
		// Collapsing root removes every row below it, b1 included, not only its direct children.
		assertEquals("0r 0x", tree.titles());
		assertFalse(root.getChecked());
		assertFalse("collapsing a parent collapses its children", b.getChecked());

		// A row expanded again gets new children, all collapsed.
		tree.expandFolder(root);
		assertEquals("0r 1a 1b 0x", tree.titles());
		// The b at index 2 is a new object, made by iterateChildren, and so is unchecked.
		assertFalse(((Node) tree.entries.get(2)).getChecked());
	}

	@Test
	public void folderRowsShowDisabledSubfoldersOnlyWithHiddenShown() {
		assertTrue(app.loadAccounts());
		Account acc = new Account(app);
		acc.name = "Tree";
		Folder2 inbox = acc.createInboxFolder();
		// The inbox holds Off (1). The account holds OffTree (2), with Under (0) below it, and
		// Plain (0).
		Folder2 off = folder(acc, inbox, "Off", (byte) 1);
		Folder2 offTree = folder(acc, acc, "OffTree", (byte) 2);
		Folder2 under = folder(acc, offTree, "Under", (byte) 0);
		Folder2 plain = folder(acc, acc, "Plain", (byte) 0);

		boolean[] showHidden = {false};
		FolderTreeFragment fragment = new FolderTreeFragment() {
			@Override
			public boolean isHidden(Folder.FolderItem item) {
				// Every row answers with the same switch, so one flag turns the display of hidden
				// folders on and off.
				return showHidden[0];
			}
		};
		Folder.FolderItem accountRow = acc.new AccountItem(fragment);
		// With the switch off, OffTree (2) is left out. Off is absent at this level because it
		// sits under the inbox.
		assertEquals(Arrays.asList(inbox, plain), folders(accountRow.iterateChildren()));
		showHidden[0] = true;
		assertEquals(Arrays.asList(inbox, offTree, plain), folders(accountRow.iterateChildren()));
		// Plain has no subfolders, so its row returns null and no empty iterator.
		assertNull(plain.new FolderItem(fragment).iterateChildren());

		// collectFolders: 0 takes a folder, 1 skips it but not its subfolders, 2 skips both.
		assertEquals(Arrays.asList(inbox, off, offTree, under, plain), acc.collectFolders(null));
		// With f.disabled as the choice, Off (1) is skipped but its children are kept, and OffTree
		// (2) is dropped together with Under.
		assertEquals(Arrays.asList(inbox, plain), acc.collectFolders(f -> f.disabled));
		// Every folder but Under answers 1, so the walk goes on into subfolders and only Under is
		// taken.
		assertEquals(Arrays.asList(under), acc.collectFolders(f -> f == under ? 0 : 1));
		// findSpecialFolder(1) gives the inbox that createInboxFolder made.
		assertSame(inbox, acc.findSpecialFolder((byte) 1));
		assertTrue(under.hasAncestor(offTree));
		assertFalse(under.hasAncestor(inbox));
		// With true, the path starts with the account's name.
		assertEquals(Arrays.asList("Tree", "OffTree", "Under"), Arrays.asList(under.getPathNames(true)));
	}

	private static Folder2 folder(Account acc, Folder parent, String name, byte disabled) {
		Folder2 f = new Folder2(acc, parent);
		f.setNameValue(name);
		f.disabled = disabled;
		parent.addChild(f);
		return f;
	}

	private static List<Folder> folders(Iterator rows) {
		List<Folder> list = new ArrayList<>();
		while (rows.hasNext())
			list.add(((Folder.FolderItem) rows.next()).getFolder());
		return list;
	}
}
