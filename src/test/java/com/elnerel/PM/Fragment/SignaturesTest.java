package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;

import com.elnerel.PM.CoreObjects.Signature;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.selrevan.RichTextEditor.RichTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The signatures screen: a signature is created, formatted and given an image that is resized in
 * place, saved to the settings database, and shown the same when opened again; a signature is
 * removed with its images.
 */
@RunWith(RobolectricTestRunner.class)
public class SignaturesTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private SignaturesActivity activity;

	/** Runs the main looper, past the next frame so that new views are laid out. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets background tasks run and their results arrive until cond holds. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	/** The last view of that kind in the tree, the newest when they are added in turn. */
	private static <T extends View> T find(View v, Class<T> kind) {
		T found = kind.isInstance(v) ? kind.cast(v) : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), kind);
				if (f != null)
					found = f;
			}
		return found;
	}

	/** The shown view of a bar item with that title, the last one when several bars hold it. */
	private static View barItemView(View v, int titleRes) {
		View found = null;
		if (v.getTag() instanceof ActionItemBar.BarItem && ((ActionItemBar.BarItem) v.getTag()).titleRes == titleRes)
			found = v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = barItemView(((ViewGroup) v).getChildAt(i), titleRes);
				if (f != null)
					found = f;
			}
		return found;
	}

	private void tapBarItem(int titleRes) {
		View v = barItemView(activity.getWindow().getDecorView(), titleRes);
		assertNotNull("bar item " + activity.getString(titleRes), v);
		assertTrue(v.performClick());
		idle();
	}

	/** Taps the row of the open popup menu whose text starts with the title. */
	private void tapMenuRow(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ActionItemBar.BarItem item = (ActionItemBar.BarItem) list.getAdapter().getItem(i);
			CharSequence t = item.title != null ? item.title : item.titleRes != 0 ? activity.getString(item.titleRes) : "";
			if (t.toString().startsWith(title)) {
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu row " + title);
	}

	private void tapMenuRow(int titleRes) {
		tapMenuRow(activity.getString(titleRes));
	}

	private AlertDialog latestDialog() {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		return dlg;
	}

	private void answer(String text) {
		AlertDialog dlg = latestDialog();
		find(dlg.getWindow().getDecorView(), EditText.class).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private SignaturesActivity.SignatureListFragment startScreen() {
		// The settings database is made with its built-in signature before the screen opens.
		app.getSettingsDatabase();
		idle();
		activity = Robolectric.buildActivity(SignaturesActivity.class).setup().visible().get();
		idle();
		return (SignaturesActivity.SignatureListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
	}

	private RichTextEditor shownEditor() {
		SignaturesActivity.SignatureEditorFragment f = (SignaturesActivity.SignatureEditorFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.signature_detail_container);
		return SignaturesActivity.SignatureEditorFragment.editor(f);
	}

	/** Selects the range and picks the style from the selection's command bar. */
	private void style(RichTextEditor editor, int start, int end, int styleRes) {
		editor.setSelection(start, end);
		idle();
		tapBarItem(R.string.rte_styles);
		tapMenuRow(styleRes);
	}

	private static Signature load(ProfiMailApp app, String name) {
		for (Signature s : Signature.loadAll(app))
			if (name.equals(s.name))
				return s;
		return null;
	}

	@Test
	public void formattedSignatureWithResizedImageIsSavedAndShownTheSame() throws Exception {
		SignaturesActivity.SignatureListFragment list = startScreen();
		tapBarItem(R.string.insertSignature);
		answer("Work");
		RichTextEditor editor = shownEditor();
		assertEquals("Work", editor.getText().toString());

		editor.getText().append(" Ann Lee");
		style(editor, 5, 8, R.string.rte_style_bold);
		style(editor, 9, 12, R.string.rte_style_italic);
		// the second colour of the palette is red
		editor.setSelection(0, 4);
		idle();
		tapBarItem(R.string.rte_text_color);
		PopupWindow colors = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView colorList = (ListView) colors.getContentView();
		colorList.performItemClick(colorList.getAdapter().getView(1, null, colorList), 1, 1);
		idle();

		// an image picked from a file goes at the cursor
		File png = new File(app.getCacheDir(), "logo.png");
		Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		editor.setSelection(editor.length());
		SignaturesActivity.SignatureEditorFragment fragment = (SignaturesActivity.SignatureEditorFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.signature_detail_container);
		fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Editable text = editor.getText();
		RichTextImageMenu.ResizableImageSpan image = text.getSpans(0, text.length(), RichTextImageMenu.ResizableImageSpan.class)[0];
		waitFor(() -> image.getWidth() == 200);
		assertEquals(200, image.getDrawable().getBounds().width());

		// resized in place to half its size with the slider of the image's menu
		editor.getImageManager().onImageClick(image, 10, 10);
		tapMenuRow(R.string.Resize);
		SeekBar slider = find(activity.getWindow().getDecorView(), SeekBar.class);
		int limit = 1000 - slider.getMax();
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 500 - limit, true);
		assertEquals(100, image.getDrawable().getBounds().width());
		// shown small, and linked
		editor.getImageManager().onImageClick(image, 10, 10);
		tapMenuRow(R.string.menu_scale);
		tapMenuRow(R.string.scale_small);
		editor.getImageManager().onImageClick(image, 10, 10);
		tapMenuRow(R.string.menu_add_link);
		answer("https://example.org/logo");

		editor.setSelection(5, 12);
		idle();
		// the selection's command bar has its link item in the overflow
		assertTrue(find(activity.getWindow().getDecorView(), CommandModePopup.class).performOverflowClick());
		idle();
		tapMenuRow(R.string.rte_link);
		tapMenuRow(R.string.rte_set_link);
		answer("https://example.org/ann");

		String html = editor.getHtml(false);
		String cid = image.getSource();
		assertEquals("<font color=\"#FF0000\">Work</font> <a href=\"https://example.org/ann\"><b>Ann</b> <i>Lee</i></a>"
				+ "<img src=\"" + cid + "\" alt=\"https://example.org/logo\" align=\"top\"> ", html);

		tapBarItem(R.string.Save);
		waitFor(() -> load(app, "Work") != null && html.equals(load(app, "Work").text) && load(app, "Work").images != null);

		// stored in the settings database with its image, at the size it was given
		Signature saved = load(app, "Work");
		assertEquals(1, saved.images.size());
		assertEquals(cid, "cid:" + saved.images.get(0).contentId);
		byte[] data = saved.images.get(0).loadData();
		Bitmap stored = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(100, stored.getWidth());
		assertEquals(50, stored.getHeight());

		// the list shows the saved text under its name
		ListView rows = list.getListView();
		int pos = list.entries.size() - 1;
		assertTrue(list.entries.get(pos) instanceof Signature.SignatureItem);
		TextView row = rows.getAdapter().getView(pos, null, rows).findViewById(R.id.signatureText);
		assertEquals(text.toString(), row.getText().toString());
		assertEquals(1, ((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length);

		// opened again from the list, the editor shows the same text, formatting and image
		activity.finish();
		list = startScreen();
		Signature again = null;
		for (Object o : list.signatures)
			if ("Work".equals(((Signature) o).name))
				again = (Signature) o;
		list.selectSignature(again, false);
		idle();
		RichTextEditor reopened = shownEditor();
		Editable shown = reopened.getText();
		assertEquals(text.toString(), shown.toString());
		assertEquals(html, reopened.getHtml(false));
		assertEquals(Color.RED, shown.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(12, shown.getSpanEnd(shown.getSpans(5, 12, URLSpan.class)[0]));
		EditableImageSpan shownImage = shown.getSpans(0, shown.length(), EditableImageSpan.class)[0];
		assertEquals(cid, shownImage.getSource());
		waitFor(() -> shownImage.getDrawable().getBounds().width() == 100);
	}

	@Test
	public void removedSignatureGoesWithItsImages() throws Exception {
		SignaturesActivity.SignatureListFragment list = startScreen();
		Signature builtIn = (Signature) list.signatures.get(0);
		assertEquals(1, builtIn.images.size());
		ListView rows = list.getListView();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
		idle();
		tapBarItem(R.string.removeSignature);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		waitFor(() -> DatabaseUtils.queryNumEntries(app.getSettingsDatabase(), "signatures") == 0);
		assertEquals(0, DatabaseUtils.queryNumEntries(app.getSettingsDatabase(), "signature_images"));
		assertTrue(list.entries.isEmpty());
	}
}
