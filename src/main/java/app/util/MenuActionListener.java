/*
 * Listener given to the contact action popup; it accepts the holder but keeps no reference to it,
 * and every callback is empty.
 */
package app.util;

import android.view.View;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;

class MenuActionListener implements MenuPopup.MenuListener {

    MenuActionListener(ContactViewHolder holder) {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onItemAction(ActionItemBar.BarItem item, View view, View another) {
    }

    @Override
    public void onItemSelected(ActionItemBar.BarItem item) {
    }
}
