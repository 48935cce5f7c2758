package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;

import app.actionbar.ActionItemBar;

import com.elnerel.PM.R;

/**
 * Text selection in a web view: when shown, the whole page is selected and the selection can be
 * changed by touch; Copy puts the selected text on the clipboard and closes the menu.
 */
public class TextSelectionMenu extends ActionItemBar.ItemListenerAdapter {
	private final WebView webView;
	private MenuDialog dialog;

	public final ActionItemBar.ItemList items = new ActionItemBar.ItemList(new ActionItemBar.BarItem[] {
		new ActionItemBar.RunnableItem(R.string.copy, R.drawable.ic_copy) {
			@Override public void run() {
				copySelection();
			}
		}
	});

	public TextSelectionMenu(WebView webView) {
		this.webView = webView;
	}

	public void show(MenuDialog dlg) {
		dialog = dlg;
		webView.evaluateJavascript("window.getSelection().selectAllChildren(document.body)", null);
		dlg.show();
	}

	private void copySelection() {
		webView.evaluateJavascript("window.getSelection().toString()", json -> {
			// The result comes as a JSON string literal.
			String text = json;
			try {
				text = new JSONTokener(json).nextValue().toString();
			} catch (JSONException e) {
			}
			ClipboardManager cm = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
			if (dialog != null)
				dialog.dismiss();
		});
	}

	@Override
	public void onCommandClosed() {
		webView.evaluateJavascript("window.getSelection().removeAllRanges()", null);
		dialog = null;
	}
}
