/*
 * Popup action that copies the holder's contact name to the clipboard when run.
 */
package app.util;

import app.actionbar.ActionItemBar;

class CopyNameAction extends ActionItemBar.RunnableItem {

    final ContactViewHolder holder;

    CopyNameAction(ContactViewHolder holder2, int title, int icon) {
        super(title, icon);
        holder = holder2;
    }

    public void run() {
        holder.copyToClipboard(false);
    }
}
