/*
 * Tests the rich-text editor by loading HTML into it, editing its spannable text directly and
 * reading HTML back, with and without added links. It also starts a selection action mode and
 * looks for the mode's bar in the editor's window. Each test builds its own editor through
 * editor(), which sets the editor as the content of a visible activity and then initializes it.
 */
package com.selrevan.RichTextEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The editor's text as HTML and back: what typing does to the spans read from HTML, and links; the bar of a selection's action mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichTextEditorTest {
	private static RichTextEditor editor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		RichTextEditor editor = new RichTextEditor(activity, null);
		activity.setContentView(editor);
		editor.initialize(activity, null);
		return editor;
	}

	@Test
	public void textTypedAtTheEndOfFormattingTakesItButNotTheLink() {
		RichTextEditor editor = editor();
		editor.setTextFromHtml("<b>Ann</b> <a href=\"https://example.org/\">site</a>");
		// Index 3 is the end of "Ann", where the bold span ends, so the inserted "e" joins the
		// bold run; the "!" appended right after "site" lands at the end of the link yet stays
		// outside the anchor.
		editor.getText().insert(3, "e");
		editor.getText().append("!");
		assertEquals("<b>Anne</b> <a href=\"https://example.org/\">site</a>!", editor.getHtml(false));
	}

	@Test
	public void linkifiedHtmlKeepsTheLinksTheUserSet() {
		RichTextEditor editor = editor();
		editor.setTextFromHtml("see <a href=\"https://me.example.org/\">www.example.com</a> or www.example.net");
		// A selection is set first so the test can check that getHtml(true) leaves it unchanged.
		editor.setSelection(1, 3);
		assertEquals("see <a href=\"https://me.example.org/\">www.example.com</a> or <a href=\"http://www.example.net\">www.example.net</a>",
				editor.getHtml(true));
		// the links were added to a copy: the text and its selection are as they were
		assertEquals(1, editor.getText().getSpans(0, editor.length(), URLSpan.class).length);
		assertEquals(1, editor.getSelectionStart());
		assertEquals(3, editor.getSelectionEnd());
		assertEquals("see <a href=\"https://me.example.org/\">www.example.com</a> or www.example.net", editor.getHtml(false));
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals the given
	 * string exactly; returns null if there is none.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The platform's selection callback adds its items as to any menu, visible unless it hides them: the bar shows them and hands their clicks back. */
	@Test
	public void actionModeBarShowsTheItemsTheCallbackAdds() {
		RichTextEditor editor = editor();
		MenuItem[] clicked = new MenuItem[1];
		editor.startActionMode(new ActionMode.Callback() {
			@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(0, 1, 0, "Copy");
				menu.add(0, 2, 0, "Hidden").setVisible(false);
				return true;
			}
			@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
			@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { clicked[0] = item; return true; }
			@Override public void onDestroyActionMode(ActionMode mode) {}
		});
		// Idling the main looper lets the bar be built before its views are searched.
		shadowOf(Looper.getMainLooper()).idle();
		View root = editor.getRootView();
		View copy = withText(root, "Copy");
		// The item made invisible in onCreateActionMode gets no view with its text.
		assertTrue(withText(root, "Hidden") == null);
		// The click goes to the text's parent; performClick returns true only if that view handles
		// clicks, and the click must reach onActionItemClicked with item id 1.
		assertTrue(((View) copy.getParent()).performClick());
		assertEquals(1, clicked[0].getItemId());
	}
}
