package com.elnerel.PM.CoreObjects;

import java.util.ArrayList;

/**
 * A list of messages (or message ids) that all belong to one folder; the payload of the message
 * events. Changed goes with event 100, Added with 101 and Removed with 102.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class ParentedList<T> extends ArrayList<T> {
	public final Folder2 folder;

	public ParentedList(Folder2 folder) {
		this.folder = folder;
	}
	public ParentedList(Folder2 folder, int size) {
		super(size);
		this.folder = folder;
	}

	/** Messages added to the folder. */
	public static class Added extends ParentedList<Message2> {
		public static final int TYPE_MESSAGES = 0;
		public int type = TYPE_MESSAGES;

		public Added(Folder2 folder) {
			super(folder);
		}
	}

	/** Messages whose flags or contents changed. */
	public static class Changed extends ParentedList<Message2> {
		public Changed(Folder2 folder) {
			super(folder);
		}
	}

	/** Row ids of messages removed from the folder. */
	public static class Removed extends ParentedList<Long> {
		public Removed(Folder2 folder) {
			super(folder);
		}
		public Removed(Folder2 folder, int size) {
			super(folder, size);
		}
	}
}
