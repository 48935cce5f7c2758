/*
 * Popup action that opens the contacts app to show or create an entry for the holder's address.
 */
package app.util;

import app.actionbar.ActionItemBar;

class CreateContactAction extends ActionItemBar.RunnableItem {

    final ContactViewHolder holder;

    CreateContactAction(ContactViewHolder holder2, int title, int icon) {
        super(title, icon);
        holder = holder2;
    }

    public void run() {
        holder.createContact();
    }
}
