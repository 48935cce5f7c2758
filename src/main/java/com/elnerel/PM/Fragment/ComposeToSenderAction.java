/*
 * Menu item that opens NewMailActivity with ACTION_SENDTO and the holder's contact address as the
 * only recipient. The intent is built from the holder's context and started from the owning
 * MessageViewActivity.
 */
package com.elnerel.PM.Fragment;

import android.content.Intent;

import app.actionbar.ActionItemBar;

public class ComposeToSenderAction extends ActionItemBar.RunnableItem {
    private final MessageViewActivity.AddressHolder holder;

    public ComposeToSenderAction(MessageViewActivity.AddressHolder holder, int textId, int iconId) {
        super(textId, iconId);
        this.holder = holder;
    }

    @Override public void run() {
        Intent i = new Intent(holder.getHolderContext(), NewMailActivity.class);
        i.setAction(Intent.ACTION_SENDTO);
        // EXTRA_EMAIL takes a String array, so the single address is wrapped in a one-element
        // array.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{holder.contact.address});
        holder.getOwner().startActivity(i);
    }
}
