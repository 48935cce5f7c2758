/*
 * Selection action that applies the mark-read action, then calls setLayoutMode with false. It is
 * offered whenever recentCount is nonzero.
 */
package com.elnerel.PM.Fragment;

class SortByUnreadAction extends MessageListFragment.SelectableAction {
	final MessageListFragment fragment;

	SortByUnreadAction(MessageListFragment fragment, int title, int icon) {
		fragment.super(title, icon);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		applyAction(MessageListFragment.getMarkReadAction(fragment));
		MessageListFragment.setLayoutMode(fragment, false);
	}

	@Override
	boolean isAvailable(MessageListFragment.SelectionState sel) {
		return sel.recentCount != 0;
	}
}
