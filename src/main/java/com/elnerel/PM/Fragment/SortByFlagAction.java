/*
 * Selection action that applies the flag action, calls applySelectedFlagStatic with false, and
 * refreshes the actions. It is offered whenever readCount is above zero.
 */
package com.elnerel.PM.Fragment;

class SortByFlagAction extends MessageListFragment.SelectableAction {
	final MessageListFragment fragment;

	SortByFlagAction(MessageListFragment fragment, int title, int icon) {
		fragment.super(title, icon);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		applyAction(MessageListFragment.getFlagAction(fragment));
		MessageListFragment.applySelectedFlagStatic(fragment, false);
		fragment.refreshActions();
	}

	@Override
	boolean isAvailable(MessageListFragment.SelectionState sel) {
		return sel.readCount > 0;
	}
}
