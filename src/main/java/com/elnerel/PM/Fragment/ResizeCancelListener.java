/*
 * When the resize popup closes, removes the pressed highlight from the span, redraws it and clears
 * the manager's resizeDialog.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar.ItemListenerAdapter;

import com.elnerel.PM.Fragment.SignaturesActivity.SignatureEditorFragment;

class ResizeCancelListener extends ItemListenerAdapter {
	final ImageResizeAction action;

	ResizeCancelListener(ImageResizeAction action) {
		this.action = action;
	}

	@Override
	public void onCommandClosed() {
		action.manager.setImagePressed(action.span, false);
		SignatureEditorFragment.editor(action.manager.fragment).refreshSpan(action.span);
		action.manager.resizeDialog = null;
	}
}
