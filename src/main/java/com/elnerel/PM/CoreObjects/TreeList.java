package com.elnerel.PM.CoreObjects;

import android.view.ViewGroup;

import app.cert.ListItem;

import java.util.Iterator;

/**
 * Rows of a threaded list (the message list): each entry may head a thread of child entries, which
 * the list shows below it while it is expanded. level is the depth in the thread, 0 for a root.
 */
public final class TreeList {
	private TreeList() {}

	public abstract static class Node extends ListItem {
		public int level;
		public boolean expanded;

		public boolean isExpanded() {
			return expanded;
		}
	}

	public abstract static class Entry extends Node {
		/** The entry this one replies to in its thread, or null for a thread root. */
		public Entry parent;
		/** Set on an entry whose collapsed thread holds a match, e.g. an unread reply. */
		public boolean found;

		public abstract MailMessage getMessage();

		public abstract boolean hasChildren();

		public abstract Iterator childIterator();

		public void setFound(boolean found) {
			this.found = found;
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
