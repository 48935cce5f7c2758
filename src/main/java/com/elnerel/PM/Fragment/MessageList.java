package com.elnerel.PM.Fragment;

import android.text.style.CharacterStyle;

import app.util.SenderIconProvider;

/**
 * The list a MessageEntry is shown in (MessageListFragment): its icons, search highlight and the
 * entries' lifecycle.
 */
public interface MessageList {
	SenderIconProvider getIconResolver();

	/**
	 * Null when the rows show no second icon.
	 */
	SenderIconProvider getSecondaryIconResolver();

	boolean allowsMarking();

	/**
	 * Replaces the entries' light messages with fully loaded ones.
	 */
	void loadVisibleEntries();

	/**
	 * 0 when no search is active.
	 */
	int getSearchFlags();

	String getSearchText();

	CharacterStyle getHighlightSpan();

	void onEntryRemoved(MessageEntry entry);
}
