/*
 * Popup action that copies the holder's email address to the clipboard when run.
 */
package app.util;

import app.actionbar.ActionItemBar;

class CopyEmailAction extends ActionItemBar.RunnableItem {

    final ContactViewHolder holder;

    CopyEmailAction(ContactViewHolder holder2, int title, int icon) {
        super(title, icon);
        holder = holder2;
    }

    public void run() {
        holder.copyToClipboard(true);
    }
}
