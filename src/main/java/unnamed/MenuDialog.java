package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.actionbar.ActionItemBar;

/**
 * Menu shown as a bar of items in a small window at the bottom of the screen. It opens when made;
 * touches outside it still reach the screen below, so the page can be watched and scrolled while
 * it is open. The listener gets the item clicks and onCommandClosed when the window closes.
 */
public class MenuDialog extends Dialog {
	private final ActionItemBar bar;

	public MenuDialog(Activity activity, ActionItemBar.ItemList items, ActionItemBar.ItemListenerAdapter listener) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout content = new FrameLayout(activity);
		bar = new ActionItemBar(activity, content, items, listener);
		setContentView(content);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		setOnDismissListener(dialog -> listener.onCommandClosed());
		show();
	}

	/**
	 * Shows the layout in the bar beside the items.
	 */
	public void setLayout(int layoutRes) {
		bar.setCustomViewLayout(layoutRes);
	}
}
