/*
 * Menu item for an address row; running it calls copyText(false) on the AddressHolder given to the
 * constructor, which also supplies its label and icon.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

public class ClearFlagAction extends ActionItemBar.RunnableItem {
    private final MessageViewActivity.AddressHolder holder;

    public ClearFlagAction(MessageViewActivity.AddressHolder holder, int textId, int iconId) {
        super(textId, iconId);
        this.holder = holder;
    }

    @Override public void run() {
        holder.copyText(false);
    }
}
