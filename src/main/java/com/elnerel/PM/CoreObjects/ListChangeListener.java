/*
 * Adapts generic listener events to onItemChanged and defines two list payloads tied to a folder.
 * IdList carries the row ids of removed messages. SortedMessageList describes added items together
 * with the sort mode they are ordered by.
 */
package com.elnerel.PM.CoreObjects;

import java.util.Collection;

public interface ListChangeListener extends Listener {
	void onItemChanged(int pos, Object obj);

	@Override
	default void onEvent(int type, Object arg) { onItemChanged(type, arg); }
	
	@SuppressWarnings({"rawtypes", "serial"})
	public static class IdList extends ParentedList.Removed {
		public IdList(Folder2 folder) {
			super(folder);
		}
		public IdList(Folder2 folder, int size) {
			super(folder, size);
		}
		// Copies each message's rowId as a Long; any item that is not a Message2 causes a
		// ClassCastException.
		public IdList(Folder2 folder, Collection items) {
			super(folder, items.size());
			for (Message2 m : (Collection<Message2>) items)
				add(Long.valueOf(m.rowId));
		}
	}

	@SuppressWarnings({"rawtypes", "serial"})
	public static class SortedMessageList extends ParentedList.Added {
		// Holds one of the SORT_* values below.
		public final byte sortMode;
		public static byte SORT_NONE = 0;
		public static byte SORT_DATE = 1;
		public static byte SORT_SENDER = 2;
		public static byte SORT_SUBJECT = 3;
		public static byte SORT_SIZE = 4;
		
		public Collection items;
		
		public SortedMessageList(Folder2 folder, byte sortMode) {
			super(folder);
			this.sortMode = sortMode;
		}
	}
}
