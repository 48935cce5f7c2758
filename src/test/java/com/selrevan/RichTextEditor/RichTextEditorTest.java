package com.selrevan.RichTextEditor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The editor's text as HTML and back: what typing does to the spans read from HTML, and links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichTextEditorTest {
	private static RichTextEditor editor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RichTextEditor editor = new RichTextEditor(activity, null);
		activity.setContentView(editor);
		editor.initialize(activity, null);
		return editor;
	}

	@Test
	public void textTypedAtTheEndOfFormattingTakesItButNotTheLink() {
		RichTextEditor editor = editor();
		editor.setTextFromHtml("<b>Ann</b> <a href=\"https://example.org/\">site</a>");
		editor.getText().insert(3, "e");
		editor.getText().append("!");
		assertEquals("<b>Anne</b> <a href=\"https://example.org/\">site</a>!", editor.getHtml(false));
	}

	@Test
	public void linkifiedHtmlKeepsTheLinksTheUserSet() {
		RichTextEditor editor = editor();
		editor.setTextFromHtml("see <a href=\"https://me.example.org/\">www.example.com</a> or www.example.net");
		editor.setSelection(1, 3);
		assertEquals("see <a href=\"https://me.example.org/\">www.example.com</a> or <a href=\"http://www.example.net\">www.example.net</a>",
				editor.getHtml(true));
		// the links were added to a copy: the text and its selection are as they were
		assertEquals(1, editor.getText().getSpans(0, editor.length(), URLSpan.class).length);
		assertEquals(1, editor.getSelectionStart());
		assertEquals(3, editor.getSelectionEnd());
		assertEquals("see <a href=\"https://me.example.org/\">www.example.com</a> or www.example.net", editor.getHtml(false));
	}
}
