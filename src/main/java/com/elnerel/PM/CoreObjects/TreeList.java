package com.elnerel.PM.CoreObjects;

import android.view.ViewGroup;

import app.cert.ListItem;

/**
 * Rows of a threaded list (the message list): an entry heads the thread of its replies, which the
 * list shows below it, one indent deeper, while it is expanded.
 */
public final class TreeList {
	private TreeList() {}

	public abstract static class Entry extends TreeNode.CheckableTreeNode {
		/** Set on an entry whose collapsed thread holds a match, e.g. an unread reply. */
		public boolean found;

		public abstract MailMessage getMessage();

		public abstract boolean hasChildren();

		public void setFound(boolean found) {
			this.found = found;
		}

		/** Only a thread with replies expands. */
		@Override
		public boolean isSelectable() {
			return hasChildren();
		}

		@Override
		public Object getValue() {
			return getMessage();
		}
	}

	public abstract static class EntryHolder extends ListItem.ViewHolder {
		protected EntryHolder(ViewGroup itemView) {
			super(itemView);
		}

		/** Whether the row may be swiped away. */
		public boolean canSwipe() {
			return false;
		}

		@Override
		public void bind(ListItem item) {
			if (item instanceof Entry)
				bind((Entry) item);
			else
				super.bind(item);
		}

		public void bind(Entry entry) {
			super.bind(entry);
		}
	}
}
