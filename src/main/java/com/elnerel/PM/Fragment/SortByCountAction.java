/*
 * Selection action that applies the fragment's mark-unread action, then calls setLayoutMode with
 * true. It is offered only when recentCount differs from totalCount.
 */
package com.elnerel.PM.Fragment;

class SortByCountAction extends MessageListFragment.SelectableAction {
	final MessageListFragment fragment;

	SortByCountAction(MessageListFragment fragment, int title, int icon) {
		// SelectableAction is an inner class of MessageListFragment, so its constructor needs the
		// enclosing fragment.
		fragment.super(title, icon);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		applyAction(MessageListFragment.getMarkUnreadAction(fragment));
		MessageListFragment.setLayoutMode(fragment, true);
	}

	@Override
	boolean isAvailable(MessageListFragment.SelectionState sel) {
		return sel.recentCount != sel.totalCount;
	}
}
