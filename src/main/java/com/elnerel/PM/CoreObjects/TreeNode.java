package com.elnerel.PM.CoreObjects;

import android.view.View;
import android.view.ViewGroup;

import app.cert.ListItem;

import com.elnerel.PM.Preferences.PrefItem;

import java.util.Iterator;

/**
 * A node of the folder tree (folders and accounts), and the rows that show trees in lists.
 */
public interface TreeNode {
	/** True if folder is one of this node's parents, its parent's parents and so on. */
	boolean hasAncestor(Folder2 folder);

	/**
	 * A list row that can hold child rows. The checked state is the expanded state:
	 * TreeListFragment.expandFolder inserts the rows of iterateChildren below it and checks it,
	 * collapseFolder removes them and unchecks it.
	 */
	abstract class CheckableTreeNode extends ListItem {
		private boolean checked;

		public boolean getChecked() {
			return checked;
		}

		public void setChecked2(boolean checked) {
			this.checked = checked;
		}

		public boolean isExpanded() {
			return getChecked();
		}

		/** Whether the row can be expanded. */
		public boolean isSelectable() {
			return false;
		}

		/** The child rows, or null for none. */
		public Iterator iterateChildren() {
			return null;
		}

		public PrefItem asPrefItem() {
			return null;
		}

		public Object getObject() {
			return getValue();
		}

		@Override
		public Object getValue() {
			return this;
		}
	}

	/**
	 * Holder of a CheckableTreeNode row. toggleView is the row's check box, which shows the expanded
	 * state; a click on it expands or collapses the row.
	 */
	class TreeNodeHolder extends ListItem.ViewHolder {
		public final View toggleView;
		public CheckableTreeNode node;

		public TreeNodeHolder(ViewGroup parent) {
			super(parent);
			toggleView = checkBox;
		}

		@Override
		public void bind(ListItem item) {
			if (item instanceof CheckableTreeNode)
				bindState((CheckableTreeNode) item);
			else
				super.bind(item);
		}

		public void bindState(CheckableTreeNode item) {
			node = item;
			super.bind(item);
			if (checkBox != null) {
				checkBox.setVisibility(item.isSelectable() ? View.VISIBLE : View.INVISIBLE);
				checkBox.setChecked(item.getChecked());
			}
		}
	}
}
