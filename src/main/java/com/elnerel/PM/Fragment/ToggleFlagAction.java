/*
 * Menu item offered when the address row has a known contact id; running it calls showContact on
 * the holder, which opens the quick contact view.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

public class ToggleFlagAction extends ActionItemBar.RunnableItem {
    private final MessageViewActivity.AddressHolder holder;

    public ToggleFlagAction(MessageViewActivity.AddressHolder holder, int textId, int iconId) {
        super(textId, iconId);
        this.holder = holder;
    }

    @Override public void run() {
        holder.showContact();
    }
}
