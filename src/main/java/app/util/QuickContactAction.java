/*
 * Popup action that opens the quick contact card for the holder's matched contact.
 */
package app.util;

import app.actionbar.ActionItemBar;

class QuickContactAction extends ActionItemBar.RunnableItem {

    final ContactViewHolder holder;

    QuickContactAction(ContactViewHolder holder2, int title, int icon) {
        super(title, icon);
        holder = holder2;
    }

    public void run() {
        holder.showQuickContact();
    }
}
