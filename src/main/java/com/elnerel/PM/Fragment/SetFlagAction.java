/*
 * Menu item for an address row; running it calls copyText(true) on its AddressHolder, and showMenu
 * builds it with the copyAddress label.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

public class SetFlagAction extends ActionItemBar.RunnableItem {
    private final MessageViewActivity.AddressHolder holder;

    public SetFlagAction(MessageViewActivity.AddressHolder holder, int textId, int iconId) {
        super(textId, iconId);
        this.holder = holder;
    }

    @Override public void run() {
        holder.copyText(true);
    }
}
