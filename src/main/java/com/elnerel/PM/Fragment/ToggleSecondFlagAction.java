/*
 * Menu item offered when the address row has no contact id; running it calls createContact on the
 * holder, which defers to the ContactViewHolder implementation.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

public class ToggleSecondFlagAction extends ActionItemBar.RunnableItem {
    private final MessageViewActivity.AddressHolder holder;

    public ToggleSecondFlagAction(MessageViewActivity.AddressHolder holder, int textId, int iconId) {
        super(textId, iconId);
        this.holder = holder;
    }

    @Override public void run() {
        holder.createContact();
    }
}
