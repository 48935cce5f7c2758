/*
 * Selection action that applies the unflag action, calls applySelectedFlagStatic with true, and
 * refreshes the actions. It is offered only when readCount differs from totalCount.
 */
package com.elnerel.PM.Fragment;

class SortByDateAction extends MessageListFragment.SelectableAction {
	final MessageListFragment fragment;

	SortByDateAction(MessageListFragment fragment, int title, int icon) {
		fragment.super(title, icon);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		applyAction(MessageListFragment.getUnflagAction(fragment));
		MessageListFragment.applySelectedFlagStatic(fragment, true);
		fragment.refreshActions();
	}

	@Override
	boolean isAvailable(MessageListFragment.SelectionState sel) {
		return sel.readCount != sel.totalCount;
	}
}
