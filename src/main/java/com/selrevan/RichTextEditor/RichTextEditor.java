package com.selrevan.RichTextEditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.actionbar.ActionItemBar;
import app.actionbar.ActionItemBar.BarItem;
import app.actionbar.ActionItemBar.CheckableItem;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.ItemListenerAdapter;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.ActionItemBar.SubmenuItem;
import app.actionbar.CommandModePopup;
import app.actionbar.CommandModePopup.CommandListener;
import app.util.ActionModeWrapper;
import app.html.HtmlParser;
import text.HtmlToText;
import text.QuoteSpan2;

/**
 * Rich text editor with support for emphasis spans and embedded images.
 */
@SuppressLint ({"DefaultLocale", "AppCompatCustomView"})
public class RichTextEditor extends EditText {

	// Called on each text change and after span or link changes made through the menus.
	public interface TextModifiedListener {
		void onTextModified();
	}

	/**
	 * Provides image handling facilities.
	 */
	public interface ImageManager extends HtmlParser.ImageSpanFactory, HtmlToText.ImageTextHandler {

		/**
		 * Request to update the pressed state of the specified image span.
		 * @param imageSpan the span to update
		 * @param pressed whether the image is pressed
		 */
		void setImagePressed(ImageSpan imageSpan, boolean pressed);

		/**
		 * Request to handle clicks on the specified image span.
		 * @param imageSpan the span to handle.
		 * @param x screen x position of the click
		 * @param y screen y position of the click
		 */
		void onImageClick(ImageSpan imageSpan, int x, int y);

		/**
		 * Callback that gets called when an image span is removed from the text.
		 * @param imageSpan the removed span
		 */
		void onImageRemoved(ImageSpan imageSpan);

	}

	private static final int[] PALETTE = {
		0x000000,
		0xFF0000,
		0x33CC00,
		0x3333FF,
		0xFF9900,
		0xFF99FF,
		0x66FFFF,
		0x808080,
	};

	// Scales relative to the default text size. 1.0 is the default and never kept as a size span.
	public static final float[] FONT_SCALES = { 0.7f, 0.85f, 1.0f, 1.25f, 1.5f };

	public static class FormatUnderlineSpan extends UnderlineSpan { }

	@SuppressLint ("ParcelCreator")
	public static class BoldSpan extends StyleSpan {
		public BoldSpan() {
			super(Typeface.BOLD);
		}
	}

	public static class ItalicSpan extends StyleSpan {
		public ItalicSpan() {
			super(Typeface.ITALIC);
		}
	}

	private static final int[] STYLE_ITEM_IDS =
			{R.string.rte_style_bold, R.string.rte_style_italic, R.string.rte_style_underline};

	private Activity activity;
	private ActionItemBar toolbarHost;
	private TextModifiedListener textModifiedListener;
	private ImageManager imageManager;
	private CommandModePopup contextMenu;
	private boolean limitedMode;

	/**
	 * Active ActionMode. There can be only one (or zero) instance at a time.
	 */
	private ActionModeWrapper activeActionMode;

	/**
	 * Clears the menu reference once the menu has been closed.
	 */
	private final CommandListener popupCallback = new ItemListenerAdapter() {

		@Override
		public void onCommandClosed() {
			// Cleared first, so onSelectionChanged can build a new menu for the next selection.
			contextMenu = null;
			if (activeActionMode != null) {

				// Finish the active ActionMode together with the menu.
				activeActionMode.finish();
				activeActionMode = null;
			} else {

				// Collapse the selection to its end.
				setSelection(getSelectionEnd());
			}
		}
	};
	private int textColor = 0xffff0000;
	private int zeroLengthSpanPos = -1;

	public RichTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private final ClipboardItem copyItem = new ClipboardItem(R.string.rte_copy, R.drawable.rte_copy) {

		@Override
		public void run() {
			requestFocus();
			CharSequence text = getSelectedContent();
			ClipboardManager clipboard = getClipboard();
			clipboard.setText(text);
		}
	};

	private final ClipboardItem cutItem = new ClipboardItem(R.string.rte_cut, R.drawable.rte_cut) {

		@Override
		public void run() {
			copyItem.run();
			Editable text = getText();
			text.replace(Math.min(getSelectionStart(), getSelectionEnd()),
					Math.max(getSelectionStart(), getSelectionEnd()), "");
		}
	};

	private final ClipboardItem pasteItem = new ClipboardItem(R.string.rte_paste, R.drawable.rte_paste) {

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			requestFocus();
			ClipboardManager clipboard = getClipboard();

			CharSequence clip = clipboard.getText();
			Editable text = getText();

			int start = Math.min(getSelectionStart(), getSelectionEnd());
			int end = Math.max(getSelectionStart(), getSelectionEnd());

			text.replace(start, end, clip);
		}
	};

	private final RunnableItem selectAllItem = new RunnableItem(R.string.rte_select_all, R.drawable.rte_select_all) {

		@Override
		public void run() {
			requestFocus();
			selectAll();
		}
	};

	private final SubmenuItem colorItem = new SubmenuItem(R.string.rte_text_color, R.drawable.rte_text_color) {

		@Override
		public ItemList getSubmenu() {
			final boolean hasSelection = hasSelection();
			// With a selection nothing is checked, so 0 stands for no current color, and the icon
			// below falls back to textColor.
			final int selectionColor = hasSelection ? 0 : getColorUnderCursor();

			ItemList list = new ItemList();

			int selectedItem = 0;
			for (int i = 0; i < getPalette().length; ++i) {

				// Palette entries carry no alpha; the top byte is set so the color is opaque.
				final int color = getPalette()[i] | 0xFF000000;

				String s = " Abc ";
				SpannableString ss = new SpannableString(s);
				ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, ss.length(), 0);
				ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

				BarItem item;
				if (!hasSelection) {
					CheckableItem checkableItem = new CheckableItem(ss, 0) {
						@Override
						protected void onCheckedChanged(boolean isChecked) {
							applyTextColor(color);
						}
					};
					item = checkableItem;
					checkableItem.expanded = true;

					if (color == selectionColor) {
						checkableItem.checked = true;
						// Remembers that a palette entry matched, so the custom color item is not
						// checked as well.
						selectedItem = 1;
					}
				} else {
					item = new RunnableItem(ss, 0) {

						@Override
						public void run() {
							applyTextColor(color);
						}
					};
				}
				item.setIcon2(new ColorDrawable(color));
				list.add(item);
			}

			BarItem item;
			if (!hasSelection) {
				CheckableItem customColorItem = new CheckableItem(R.string.rte_custom_color, 0) {
					@Override
					protected void onCheckedChanged(boolean isChecked) {
						super.onCheckedChanged(isChecked);
						showColorPicker();
					}
				};
				item = customColorItem;
				customColorItem.expanded = true;

				// The custom item is checked only when the cursor color equals the last picked
				// color and no palette entry matched.
				if (selectionColor == textColor && selectedItem == 0) {
					customColorItem.checked = true;
				}
			} else {
				item = new RunnableItem(R.string.rte_custom_color, 0) {

					@Override
					public void run() {
						showColorPicker();
					}
				};
			}
			item.setIcon2(new ColorDrawable(selectionColor == 0 ? textColor : selectionColor));
			list.add(item);

			return list;
		}
	};

	private final SubmenuItem sizeItem = new SubmenuItem(R.string.rte_font_size, R.drawable.rte_text_size) {

		@Override
		public ItemList getSubmenu() {
			final boolean hasSelection = hasSelection();
			// With a selection nothing is checked, so 0 stands for no current size.
			final float selectionSize = hasSelection ? 0 : getTextSizeUnderCursor();

			ItemList list = new ItemList(FONT_SCALES.length);

			// Built from the last scale to the first, so the largest size is listed on top.
			for (int i = FONT_SCALES.length; --i >= 0;) {
				final float scale = FONT_SCALES[i];

				// For example, scale 1.25 gives the label "125%  " followed by a sample "Abc"
				// drawn at that size.
				String text = String.format("%d%%  ", (int)(100 * scale));
				SpannableStringBuilder sb = new SpannableStringBuilder(text);
				int sampleStart = sb.length();
				sb.append("Abc");
				sb.setSpan(new AbsoluteSizeSpan(toPixelSize(scale), true), sampleStart, sb.length(), 0);

				BarItem item;
				if (!hasSelection) {
					CheckableItem checkableItem = new CheckableItem(sb, 0) {
						@Override
						protected void onCheckedChanged(boolean isChecked) {
							applyRelativeSize(scale);
						}
					};
					item = checkableItem;
					checkableItem.expanded = true;

					if (scale == selectionSize) {
						checkableItem.checked = true;
					}
				} else {
					item = new RunnableItem(sb, 0) {

						@Override
						public void run() {
							applyRelativeSize(scale);
						}
					};
				}

				list.add(item);
			}

			return list;
		}
	};

	public ItemList buildTextMenuItems() {
		ItemList list = new ItemList();

		list.add(new RunnableItem(R.string.rte_select_word, R.drawable.rte_select_word) {
			@Override
			public void run() {
				requestFocus();
				selectWordAtCursor();
			}
		});

		if (!limitedMode) {
			list.add(colorItem);
			list.add(sizeItem);
		}

		return list;
	}

	/**
	 * Convert the specified HTML text to a {@link SpannableStringBuilder}.
	 * @param html HTML to convert into a Spanned object.
	 * @return a <code>Spanned</code> object containing all the images and formatting specified
	 *         in the HTML.
	 * @see #buildSpanned(HtmlParser)
	 */
	public SpannableStringBuilder parseHtml(String html) {
		return buildSpanned(new HtmlParser(html));
	}

	/**
	 * Convert the specified HTML parser to a {@link SpannableStringBuilder}.
	 * @param parser parser with HTML to convert into a Spanned object.
	 * @return a <code>Spanned</code> object containing all the images and formatting specified
	 *         in the HTML.
	 */
	public SpannableStringBuilder buildSpanned(HtmlParser parser) {
		parser.context = activity;
		parser.textSizeDp = getDefaultFontSizeInDpi();
		parser.imageSpanFactory = imageManager;

		SpannableStringBuilder builder = parser.parse();

		// Make all formatting spans except clickable and quote spans grow when inserting text
		// at their end.
		int length = builder.length();
		for (ParcelableSpan span : builder.getSpans(0, length, ParcelableSpan.class)) {
			// Clickable and quote spans keep the parser's flags, so typing right after a link or
			// quote doesn't extend it.
			if (span instanceof ClickableSpan || span instanceof QuoteSpan2) {
				continue;
			}

			int start = builder.getSpanStart(span);
			int end = builder.getSpanEnd(span);
			// Exclusive-inclusive: text typed at the span's end takes on its formatting, and text
			// typed at its start doesn't.
			builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		return builder;
	}

	/**
	 * Convert a {@code spanned} object to plain text.
	 * @param spanned parsed HTML from {@link #parseHtml(String)}
	 * @param quotePrefix the quote prefix to use or null if no prefix should be added
	 * @return the plain text.
	 */
	public CharSequence toPlainText(Spanned spanned, String quotePrefix) {
		return convertToText(spanned, quotePrefix, imageManager);
	}

	/**
	 * Convert a {@code spanned} object to plain text. Images are replaced by the text given by the
	 * image manager (or a space) and every line of quoted text gets the quote prefix once per
	 * quote level.
	 */
	public static CharSequence convertToText(Spanned spanned, String quotePrefix, ImageManager imageManager) {
		String plain = spanned.toString();
		int length = spanned.length();
		StringBuilder sb = new StringBuilder();
		int next;
		for (int i = 0; i < length; i = next) {
			String imageText = null;
			// Only quote and image span boundaries end a run, so each run has one fixed set of
			// quote and image spans.
			next = Math.min(spanned.nextSpanTransition(i, length, QuoteSpan2.class),
					spanned.nextSpanTransition(i, length, ImageSpan.class));
			int quoteLevel;
			if (quotePrefix != null) {
				// The quote level is the number of QuoteSpan2 spans covering the run.
				quoteLevel = spanned.getSpans(i, next, QuoteSpan2.class).length;
			} else {
				quoteLevel = 0;
			}
			ImageSpan[] images = spanned.getSpans(i, next, ImageSpan.class);
			if (images.length > 0) {
				if (imageManager != null) {
					imageText = imageManager.getImageText(images[0]);
				}
				// The whole run is replaced once by the image text, or by one space when there is
				// none.
				if (imageText != null) {
					sb.append(imageText);
				} else {
					sb.append(' ');
				}
			} else if (quoteLevel > 0) {
				int lineEnd;
				for (; i < next; i = lineEnd) {
					lineEnd = plain.indexOf('\n', i);
					// Each line in the run gets the prefix once per level. For example, prefix ">
					// " at level 2 turns "a\nb" into "> > a\n> > b".
					if (lineEnd != -1 && lineEnd < next) {
						lineEnd++;
					} else {
						lineEnd = next;
					}
					int level = quoteLevel;
					while (--level >= 0) {
						sb.append(quotePrefix);
					}
					sb.append(spanned.subSequence(i, lineEnd));
				}
			} else {
				sb.append(spanned.subSequence(i, next));
			}
		}
		return sb;
	}

	/**
	 * Encode the contents of the editor as HTML text.
	 * @param linkify whether URL spans should be added around plain text links
	 * @return the HTML-encoded string of the current content.
	 * @see #parseHtml(String)
	 */
	public String getHtml(boolean linkify) {
		Editable text = getText();
		final int selStart = getSelectionStart();
		final int selEnd = getSelectionEnd();

		// The selection spans are removed so they aren't copied into sb or seen by HtmlToText. The
		// selection is restored before returning.
		Selection.removeSelection(text);

		if (linkify) {
			SpannableStringBuilder sb = new SpannableStringBuilder(text);

			// Re-apply all spans except URL spans.
			int end = text.length();
			for (Object span : text.getSpans(0, end, Object.class)) {
				if (span instanceof URLSpan) {
					continue;
				}
				int flags = text.getSpanFlags(span);
				sb.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), flags);
			}

			// Linkify.addLinks drops the URL spans already in sb before adding its own, so the
			// user's links are put back below.
			Linkify.addLinks(sb, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

			// Links set by the user take precedence over the ones found by Linkify.
			for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
				int start = text.getSpanStart(link);
				end = text.getSpanEnd(link);
				// Linkify links overlapping a user link are removed so that only the user's URL
				// covers that range.
				URLSpan[] found = sb.getSpans(start, end, URLSpan.class);
				int i = found.length;
				while (--i >= 0) {
					sb.removeSpan(found[i]);
				}
				sb.setSpan(link, start, end, text.getSpanFlags(link));
			}

			text = sb;
		}

		HtmlToText toText = new HtmlToText(text);
		toText.textSizeDp = getDefaultFontSizeInDpi();
		toText.imageManager = imageManager;
		String html = toText.convert();

		setSelection(selStart, selEnd);
		return html;
	}

	/**
	 * Convert the contents of the editor to plain text according to {@link #toPlainText(Spanned, String)}.
	 * @param quotePrefix quote prefix to apply to quoted lines.
	 * @return the plain text string of the current content.
	 */
	public String getPlainText(String quotePrefix) {
		return toPlainText(getText(), quotePrefix).toString();
	}

	// Must be called before the menus are used; the activity supplies the clipboard, dialogs and
	// menu strings.
	public void initialize(Activity act_, ActionItemBar toolbarHost_) {
		activity = act_;
		this.toolbarHost = toolbarHost_;

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				notifyTextModified();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				fixPendingSpans(getText());
			}

			@Override
			public void afterTextChanged(Editable s) {
				fixLastSpan();
			}
		});
	}

	/**
	 * Sets the span again at its current position with its current flags, so that changes of
	 * its data get displayed.
	 */
	public void refreshSpan(Object span) {
		Editable text = getText();
		int start = text.getSpanStart(span);
		// Does nothing for a span that isn't attached to the text.
		if (start != -1) {
			int end = text.getSpanEnd(span);
			int flags = text.getSpanFlags(span);
			text.setSpan(span, start, end, flags);
		}
	}

	public float getDefaultFontSizeInDpi() {
		return getTextSizeDp(this);
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	static int[] getPalette() {
		return PALETTE;
	}

	static int[] getStyleItemIds() {
		return STYLE_ITEM_IDS;
	}

	protected void showColorPicker() {
		requestFocus();

		final int initialColor = hasSelection() ? textColor : getColorUnderCursor();
		new ColorPickerDialog(activity, color -> onColorPicked(color), initialColor).show();
	}

	public void notifyTextModified() {
		if (textModifiedListener != null) {
			textModifiedListener.onTextModified();
		}
	}

	// In limited mode the context menu only offers the edit items, and the text menu offers no
	// color or size items.
	public void disableSpanMenus() {
		limitedMode = true;
	}

	/**
	 * @return the color that text typed at the cursor gets, or the default text color if no
	 *         color span applies there.
	 */
	private int getColorUnderCursor() {

		int selStart = getSelectionStart();
		Spanned text = getText();
		ForegroundColorSpan[] spans = text.getSpans(selStart, selStart, ForegroundColorSpan.class);
		int i = spans.length;
		while (--i >= 0) {
			ForegroundColorSpan span = spans[i];
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);

			// Spans that only start at the cursor are ignored.
			if (selStart > start || selStart == end) {
				return span.getForegroundColor();
			}
		}

		return getTextColors().getDefaultColor();
	}

	private ItemList getEditTextMenuItems() {
		ItemList list = new ItemList();

		list.add(cutItem);
		list.add(copyItem);

		boolean canPaste;
		Context context = activity;
		ClipboardManager m = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The system clipboard service is checked for a primary clip with a text MIME type; paste
		// is offered only then, or always when the service is not an
		// android.content.ClipboardManager.
		if (m instanceof android.content.ClipboardManager) {
			final android.content.ClipboardManager mgr = (android.content.ClipboardManager) m;
			canPaste = mgr.hasPrimaryClip();
			if (canPaste && !mgr.getPrimaryClipDescription().hasMimeType("text/*")) {
				canPaste = false;
			}
		} else {
			canPaste = true;
		}

		if (canPaste) {
			ClipboardItem pasteItem_ = pasteItem;
			list.add(pasteItem_);
		}

		list.add(selectAllItem);

		return list;
	}

	private ItemList buildContextMenuItems() {
		ItemList items = new ItemList();

		if (!limitedMode) {
			items.add(new SubmenuItem(R.string.rte_edit_text, R.drawable.ic_menu_edit) {

				@Override
				public ItemList getSubmenu() {
					return getEditTextMenuItems();
				}
			});

			items.add(new SubmenuItem(R.string.rte_styles, R.drawable.rte_style) {

				@Override
				public ItemList getSubmenu() {
					ItemList list = new ItemList(getStyleItemIds().length);
					for (int i = 0; i < getStyleItemIds().length; ++i) {
						final int styleId = getStyleItemIds()[i];
						SpannableString s = new SpannableString(activity.getText(styleId));

						// Assign formatting so we don't have to extract it from the menu string.
						Object span = null;
						if (styleId == R.string.rte_style_bold) {
							span = new BoldSpan();
						} else if (styleId == R.string.rte_style_italic) {
							span = new ItalicSpan();
						} else if (styleId == R.string.rte_style_underline) {
							span = new FormatUnderlineSpan();
						}
						s.setSpan(span, 0, s.length(), 0);

						CheckableItem item = new CheckableItem(s, 0) {
							@Override
							protected void onCheckedChanged(boolean isChecked) {
								if (styleId == R.string.rte_style_bold) {
									// Applies the style unless a single span of that type already
									// covers the whole selection.
									toggleBold(!hasSpanInSelection(BoldSpan.class));
								} else if (styleId == R.string.rte_style_italic) {
									toggleItalic(!hasSpanInSelection(ItalicSpan.class));
								} else if (styleId == R.string.rte_style_underline) {
									toggleUnderline(!hasSpanInSelection(FormatUnderlineSpan.class));
								}
							}
						};
						// The styles menu stays open, so several styles can be toggled in a row.
						item.dismissOnClick = false;
						if (styleId == R.string.rte_style_bold) {
							if (hasSpanInSelection(BoldSpan.class)) {
								item.checked = true;
							}
						} else if (styleId == R.string.rte_style_italic) {
							if (hasSpanInSelection(ItalicSpan.class)) {
								item.checked = true;
							}
						} else if (styleId == R.string.rte_style_underline) {
							if (hasSpanInSelection(FormatUnderlineSpan.class)) {
								item.checked = true;
							}
						}

						list.add(item);
					}
					return list;
				}
			});

			items.add(colorItem);
			items.add(sizeItem);
			items.add(new SubmenuItem(R.string.rte_link, R.drawable.rte_link) {

				@Override
				public ItemList getSubmenu() {
					ItemList list = new ItemList();

					list.add(new RunnableItem(R.string.rte_set_link, R.drawable.rte_link) {

						@Override
						public void run() {
							requestFocus();
							showLinkDialog();
						}
					});

					// If a URLSpan is already attached to the selected text, offer to remove it.
					if (getText().getSpans(getSelectionStart(), getSelectionEnd(), URLSpan.class).length > 0) {
						list.add(new RunnableItem(R.string.rte_remove_link, 0) {
							@Override
							public void run() {
								requestFocus();
								removeLinks();
							}
						});
					}

					return list;
				}
			});

			return items;
		}

		return getEditTextMenuItems();
	}

	private void selectRangeAndLongClick(int left_, int right_) {
		setSelection(left_, right_);
		performLongClick();
	}

	private void applyTextColor(final int color) {
		requestFocus();
		// Picking the default text color removes color spans instead of adding one.
		final boolean doRemove = getTextColors().getDefaultColor() == color;
		applySpan(new ForegroundColorSpan(color), doRemove, true);
	}

	private CharSequence getSelectedContent() {
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();

		// The selection anchor may lie after the cursor, so the bounds are ordered before taking
		// the substring.
		int start = Math.min(selStart, selEnd);
		int end = Math.max(selStart, selEnd);

		CharSequence text = getText();
		Spanned selection = (Spanned) text.subSequence(start, end);
		// With an image manager, the selection is converted to plain text.
		if (imageManager != null) {
			return toPlainText(selection, null);
		} else {
			return selection;
		}
	}

	private float getTextSizeUnderCursor() {

		int selStart = getSelectionStart();
		Spanned text = getText();
		AbsoluteSizeSpan[] spans = text.getSpans(selStart, selStart, AbsoluteSizeSpan.class);
		int i = spans.length;
		while (--i >= 0) {
			final AbsoluteSizeSpan span = spans[i];
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);

			// Spans that only start at the cursor are ignored.
			if (selStart > start || selStart == end) {
				// Returns a scale from FONT_SCALES rather than a size, so the size menu can
				// compare it with ==.
				return nearestFontScale(span.getSize());
			}
		}

		// Without a size span at the cursor the text has the default scale.
		return 1;
	}

	private void applyRelativeSize(final float scale) {
		requestFocus();
		// Scale 1 is the default size, so choosing it removes size spans instead of adding one.
		applySpan(new AbsoluteSizeSpan(toPixelSize(scale), true), scale == 1, true);
	}

	private void toggleBold(boolean toggle) {
		applySpan(new BoldSpan(), !toggle, false);
	}

	private void toggleItalic(boolean toggle) {
		applySpan(new ItalicSpan(), !toggle, false);
	}

	private void toggleUnderline(boolean toggle) {
		applySpan(new FormatUnderlineSpan(), !toggle, false);
	}

	/**
	 * Applies/removes a character span on the selection. Existing spans of the same type are
	 * joined, removed, split or trimmed so that they don't overlap the selected range.
	 * With an empty selection, a zero-length span is set and its position remembered, so that
	 * it can be fixed once text is typed.
	 *
	 * @param resizableSpan the span to apply or remove
	 * @param doRemove if true, the span is removed else it's applied
	 * @param resizable if true, then the added span will resize automatically when typing
	 */
	private void applySpan(ParcelableSpan resizableSpan, boolean doRemove, boolean resizable) {
		Editable text = getText();

		fixPendingSpans(text);

		int start = Math.min(getSelectionStart(), getSelectionEnd());
		int end = Math.max(getSelectionStart(), getSelectionEnd());

		// Look for any current span and either remove it or adjust its start/end.
		Class<? extends ParcelableSpan> spanClass = resizableSpan.getClass();
		// The range reaches one character past each end of the selection so that spans which only
		// touch it are found too and can be joined instead of leaving two adjacent spans.
		for (ParcelableSpan span : text.getSpans(start - 1, end + 1, spanClass)) {
			int spanStart = text.getSpanStart(span);
			int spanEnd = text.getSpanEnd(span);

			if (spanStart == spanEnd) {
				logDebug("Removing empty span at " + spanStart);
				text.removeSpan(span);
			} else if (canJoinSpans(span, resizableSpan, doRemove)) {
				// Extend existing span.
				logDebug("Joining equal spans");
				start = Math.min(start, spanStart);
				end = Math.max(end, spanEnd);
				text.removeSpan(span);
			} else if (spanStart >= start && spanEnd <= end) {
				logDebug("Removing fully covered span");
				text.removeSpan(span);
			} else if (spanStart < start && spanEnd > end) {
				// Span overlaps both ends: Split it into two.
				logDebug("Splitting overlaid span to 2 parts");
				// The left part gets a fresh copy of the span, and the original is kept for the
				// right part. copySpan throws for span types it doesn't know.
				text.setSpan(copySpan(span), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(span, end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} else if (spanStart < start) {

				// Trim back the end of this span to before the range.
				if (spanEnd > start) {
					logDebug(String.format("Shrinking previous span at pos [%d, %d] to [%d, %d]",
							spanStart, spanEnd, spanStart, start));
					text.setSpan(span, spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			} else if (spanStart < end) {

				// Trim front of this span to after the range.
				logDebug(String.format("Shrinking previous span at pos [%d, %d] to [%d, %d]",
						spanStart, spanEnd, end, spanEnd));
				text.setSpan(span, end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

		boolean startEqualsEnd = start == end;

		// If we unapply or apply-on-text, then set the span.
		if (!doRemove || startEqualsEnd) {
			int flags = resizable ? Spanned.SPAN_EXCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

			// A zero-length span is attached as inclusive-inclusive and its position is
			// remembered, so that it can be fixed when the user inputs text.
			if (startEqualsEnd) {
				// Inclusive at both ends, so the first typed character lands inside the
				// zero-length span. fixLastSpan then switches it to exclusive-inclusive.
				flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
				zeroLengthSpanPos = start;
			}

			text.setSpan(resizableSpan, start, end, flags);

			logDebug(String.format("Setting span %s at [%d, %d]", resizableSpan.getClass().getSimpleName(), start, end));
		}

		// A zero-length span changes nothing visible until text is typed, so listeners are only
		// told about real ranges.
		if (!startEqualsEnd) {
			notifyTextModified();
		}
	}

	/**
	 * Return a new instance of the same span type.
	 */
	private static ParcelableSpan copySpan(ParcelableSpan span) {
		if (span instanceof ForegroundColorSpan) {
			return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
		} else if (span instanceof BoldSpan) {
			return new BoldSpan();
		} else if (span instanceof ItalicSpan) {
			return new ItalicSpan();
		} else if (span instanceof FormatUnderlineSpan) {
			return new FormatUnderlineSpan();
		} else if (span instanceof AlignmentSpan) {
			return new AlignmentSpan.Standard(((AlignmentSpan) span).getAlignment());
		} else if (span instanceof AbsoluteSizeSpan) {
			return new AbsoluteSizeSpan(((AbsoluteSizeSpan) span).getSize(), ((AbsoluteSizeSpan) span).getDip());
		}
		throw new IllegalArgumentException();
	}

	/**
	 * After a text change, fixes the spans at the position of a zero-length span added by
	 * {@link #applySpan(ParcelableSpan, boolean, boolean)}: spans with default size or color are
	 * removed, the others become exclusive-inclusive, and longer spans of the same type are cut
	 * at that position. Then all spans are normalized.
	 */
	private void fixLastSpan() {
		Editable text = getText();
		int zeroLength = zeroLengthSpanPos;

		// -1 means no zero-length span is pending.
		if (zeroLength != -1) {
			ParcelableSpan[] spans = text.getSpans(zeroLength, zeroLength, ParcelableSpan.class);
			for (ParcelableSpan span : spans) {
				if (isPlainUnderline(span)) {
					continue;
				}

				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);

				// Only spans that start or end at the pending position are fixed; spans merely
				// covering it are left alone.
				if (start != zeroLengthSpanPos && end != zeroLengthSpanPos) {
					continue;
				}

				int flags = text.getSpanFlags(span);

				if (flags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE) {
					continue;
				}

				Class<? extends ParcelableSpan> spanClass = span.getClass();

				boolean isDefault = false;
				if (span instanceof ForegroundColorSpan) {
					isDefault = getTextColors().getDefaultColor() == ((ForegroundColorSpan) span).getForegroundColor();
				} else if (span instanceof AbsoluteSizeSpan) {
					isDefault = nearestFontScale(((AbsoluteSizeSpan) span).getSize()) == 1f;
				}

				// If this is the default size or color, then remove it completely.
				if (isDefault) {
					logDebug("Removing default span " + spanClass.getSimpleName());
					text.removeSpan(span);
				} else {
					logDebug("Fixing flags of last 0-length span: " + spanClass.getSimpleName());
					text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}

				// Cut other spans of the same type at the position of the fixed span.
				for (ParcelableSpan other : spans) {
					if (other == span) {
						continue;
					}
					int otherStart = text.getSpanStart(other);
					int otherEnd = text.getSpanEnd(other);
					// Other spans of the same type are cut to end at the pending position, so the
					// typed text only carries the new span's value.
					if (otherEnd > zeroLengthSpanPos && other.getClass().equals(spanClass)) {
						logDebug(String.format("Fixing length of span %s (%d - %d)",
								other.getClass().getSimpleName(), otherStart, otherEnd));
						text.setSpan(other, otherStart, zeroLengthSpanPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}
			// The pending position is cleared even when no span matched, so the next edit doesn't
			// fix it again.
			zeroLengthSpanPos = -1;
		}

		normalizeSpans(text);
	}

	/**
	 * Removes zero-length spans and re-joins adjacent equal spans that may result from user editing.
	 *
	 * @param text input whose spans should be normalized.
	 */
	private static void normalizeSpans(Editable text) {
		ParcelableSpan[] spans = text.getSpans(0, text.length(), ParcelableSpan.class);
		int i = spans.length;
		while (--i >= 0) {
			ParcelableSpan span0 = spans[i];

			// Plain underline spans are left as they are.
			if (isPlainUnderline(span0)) {
				// A plain UnderlineSpan that isn't a FormatUnderlineSpan is never removed or
				// joined here.
				continue;
			}

			int start0 = text.getSpanStart(span0);
			int end0 = text.getSpanEnd(span0);

			// Any other zero-length span left over from editing is dropped.
			if (start0 == end0) {
				logDebug("Removing 0-lenght span " + span0.getClass().getSimpleName() + " at " + start0);
				text.removeSpan(span0);
				continue;
			}

			// Look for an earlier span that's contiguous to this one and can be joined.
			int j = i;
			// Walks backward over earlier entries and stops at the first same-class span that
			// touches this one at either end.
			while (--j >= 0) {
				ParcelableSpan span1 = spans[j];
				if (!span1.getClass().equals(span0.getClass()) || !canJoinSpans(span0, span1, false)) {
					continue;
				}
				int start1 = text.getSpanStart(span1);
				int end1 = text.getSpanEnd(span1);

				if (start0 != end1 && end0 != start1) {
					continue;
				}

				int min = Math.min(start0, start1);
				int max = Math.max(end0, end1);

				logDebug(String.format("Re-joining split spans in range [%d, %d]", min, max));

				text.removeSpan(span0);
				// The earlier span is widened to the union and this one is dropped, e.g. [2,5) and
				// [5,9) become one span over [2,9).
				text.setSpan(span1, min, max, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				break;
			}
		}
	}

	/**
	 * When the selection has moved away from the position of a pending zero-length span, removes
	 * the zero-length spans at that position and re-joins adjacent equal spans there.
	 *
	 * @param text the text affected
	 */
	private void fixPendingSpans(Editable text) {
		int pendingPos = zeroLengthSpanPos;

		// Nothing is done while the pending position still lies within the selection, both ends
		// included; the user may still type there.
		if (pendingPos == -1 || getSelectionStart() <= pendingPos && getSelectionEnd() >= pendingPos) {
			return;
		}

		ParcelableSpan[] spans = text.getSpans(pendingPos, pendingPos, ParcelableSpan.class);
		int i = spans.length;
		while (--i >= 0) {
			ParcelableSpan span0 = spans[i];

			// Plain underline spans are left as they are.
			if (isPlainUnderline(span0)) {
				continue;
			}

			int start0 = text.getSpanStart(span0);
			int end0 = text.getSpanEnd(span0);

			if (start0 == end0) {
				logDebug("Removing 0-lenght span " + span0.getClass().getSimpleName() + " at " + start0);
				text.removeSpan(span0);
				continue;
			}

			// Look for an earlier span that's contiguous to this one and can be joined.
			int j = i;
			while (--j >= 0) {
				ParcelableSpan span1 = spans[j];
				if (!span1.getClass().equals(span0.getClass()) || !canJoinSpans(span0, span1, false)) {
					continue;
				}
				int start1 = text.getSpanStart(span1);
				int end1 = text.getSpanEnd(span1);

				if (start0 != end1 && end0 != start1) {
					continue;
				}

				int min = Math.min(start0, start1);
				int max = Math.max(end0, end1);

				logDebug(String.format("Re-joining split spans in range [%d, %d]", min, max));

				text.removeSpan(span0);
				text.setSpan(span1, min, max, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				break;
			}
		}

		// Same clean-up as normalizeSpans, limited to spans at the pending position.
		zeroLengthSpanPos = -1;
	}

	private static void logDebug(String message) {
		Log.i("ProfiMail", message);
	}

	/**
	 * Find the font scale whose pixel size is nearest to the given size.
	 *
	 * @param size size in pixels
	 * @return the nearest of the available scale values
	 */
	private float nearestFontScale(int size) {
		// Ties keep the earlier, smaller scale, because only a strictly smaller difference
		// replaces the best one.
		int minDiff = Integer.MAX_VALUE;
		float nearest = 1;
		for (float scale : FONT_SCALES) {
			int diff = Math.abs(toPixelSize(scale) - size);
			if (minDiff > diff) {
				minDiff = diff;
				nearest = scale;
			}
		}
		return nearest;
	}

	public static float getTextSizeDp(TextView textView) {
		float textSize = textView.getTextSize();
		float densityDpi = textView.getContext().getResources().getDisplayMetrics().density;
		// The density factor converts pixels to dp, e.g. 42 px at density 2.625 gives 16 dp.
		return textSize / densityDpi;
	}

	private int toPixelSize(float scale) {
		// Truncates toward zero. With a 16 dp default size, scale 0.85 gives 13.6, stored as 13.
		return (int) (getDefaultFontSizeInDpi() * scale);
	}

	/**
	 * @param spanClass span type to look for
	 * @return true if a span of the given type covers the whole selection.
	 */
	private boolean hasSpanInSelection(Class<?> spanClass) {

		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();

		Spanned text = getText();
		Object[] spans = text.getSpans(selStart, selEnd, spanClass);
		for (Object span : spans) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			if (start <= selStart && end >= selEnd) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Delete any links in the selection.
	 */
	private void removeLinks() {
		int start = getSelectionStart();
		int end = getSelectionEnd();

		Editable text = getText();
		URLSpan[] spans = text.getSpans(start, end, URLSpan.class);
		if (spans.length > 0) {
			for (URLSpan span : spans) {
				text.removeSpan(span);
			}
			notifyTextModified();
		}
	}

	/**
	 * Show dialog to define or adjust a link.
	 */
	private void showLinkDialog() {

		Activity act = activity;
		// The range and existing links are captured now; the positive button applies the link to
		// this range.
		final int start = Math.min(getSelectionStart(), getSelectionEnd());
		final int end = Math.max(getSelectionStart(), getSelectionEnd());
		final Editable text = getText();
		final URLSpan[] spans = text.getSpans(start, end, URLSpan.class);

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.rte_set_link);
		builder.setIcon(R.drawable.rte_link);

		final EditText input = new EditText(act);
		builder.setView(input);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		builder.setNegativeButton(R.string.okay_action, null);
		builder.setPositiveButton(R.string.insert_target_link_action,
				(di, which) -> applyLinkFromDialog(input, spans, text, start, end, di, which));

		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton only returns the button once the dialog has been shown.
		final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		// Initialize dialog with the existing link, if there is one.
		String url;
		if (spans.length > 0) {
			url = spans[0].getURL();
		} else {
			url = "http://";
		}
		final String initialUrl = url;
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String link = s.toString();
				// OK is enabled only for a changed URL that contains a ':'.
				boolean enabled = !link.equals(initialUrl);
				if (enabled) {
					enabled = link.indexOf(':') != -1;
				}
				okButton.setEnabled(enabled);
			}
		});
		// Set after the watcher is attached, so the watcher runs and disables OK for the unchanged
		// initial URL.
		input.setText(url);
		input.setSelection(url.length());
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * A movement method that reports presses, clicks and removal of image spans to the
	 * {@link ImageManager}.
	 */
	private class ImageTouchMovement extends ArrowKeyMovementMethod implements SpanWatcher {

		private ImageSpan pressedImage;

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getActionMasked();
			// Saved before releasePressedImage clears it, so ACTION_UP can still compare against
			// the image pressed on ACTION_DOWN.
			ImageSpan oldPressedImage = pressedImage;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				releasePressedImage(buffer);
			}

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				// Taps to the right of the line's text are not hit-tested, so they don't land on
				// an image at the line end.
				if (x < layout.getLineMax(line)) {
					int off = layout.getOffsetForHorizontal(line, x);

					ImageSpan[] images = buffer.getSpans(off, off, ImageSpan.class);
					if (images.length > 0) {
						ImageSpan image = images[0];
						if (action == MotionEvent.ACTION_DOWN) {
							pressedImage = image;
							// imageManager is not null here, because this movement method is only
							// installed by setImageManager with a non-null manager.
							imageManager.setImagePressed(image, true);
							refreshSpan(image);
						} else if (oldPressedImage == image) {
							Selection.removeSelection(buffer);
							imageManager.onImageClick(image, (int) event.getRawX(), (int) event.getRawY());
						}
						// The event is consumed, so a touch on an image neither moves the cursor
						// nor changes the selection.
						return true;
					}
				}
			}

			return super.onTouchEvent(widget, buffer, event);
		}

		private void releasePressedImage(Spannable buffer) {
			if (pressedImage != null) {
				imageManager.setImagePressed(pressedImage, false);
				refreshSpan(pressedImage);
				pressedImage = null;
			}
		}

		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {

		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
			if (imageManager != null && what instanceof ImageSpan) {
				imageManager.onImageRemoved((ImageSpan) what);
			}
		}

		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {

		}
	}

	/**
	 * Determines if two spans can be joined to a single one. Note that the test also succeeds if
	 * the spans are already equal.
	 *
	 * @param span0 first span
	 * @param span1 second span
	 * @param remove whether the span is being removed
	 * @return true if both spans affect styling in the same way
	 */
	private static boolean canJoinSpans(Object span0, Object span1, boolean remove) {
		if (span0 instanceof ForegroundColorSpan) {
			return ((ForegroundColorSpan) span0).getForegroundColor()
					== ((ForegroundColorSpan) span1).getForegroundColor();
		} else if (span0 instanceof BoldSpan) {
			return !remove;
		} else if (span0 instanceof ItalicSpan) {
			return !remove;
		} else if (span0 instanceof FormatUnderlineSpan) {
			return !remove;
		} else if (span0 instanceof AbsoluteSizeSpan) {
			return ((AbsoluteSizeSpan) span0).getSize() == ((AbsoluteSizeSpan) span1).getSize();
		} else if (span0 instanceof AlignmentSpan) {
			// canJoinSpans casts span1 to span0's type for color and size, so callers must pass
			// two spans of the same class. Bold, italic and underline spans join only when
			// applying, never when removing.
			return true;
		}

		return false;
	}

	private void selectWordAtCursor() {

		// Reset the touch state with a dummy down/cancel event pair.
		MotionEvent empty = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1f, -1f, 0);
		onTouchEvent(empty);
		empty.setAction(MotionEvent.ACTION_CANCEL);
		onTouchEvent(empty);
		empty.recycle();

		int start = getSelectionStart();
		int end = getSelectionEnd();
		// Offsets are -1 without a selection, so they are clamped to the text start.
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = 0;
		}

		// Ask helper class to find the word boundaries.
		Editable text = getText();
		WordBoundaryHelper helper = new WordBoundaryHelper(text);
		end = helper.findWordEnd(end);
		boolean atWordEnd = start == end;
		start = helper.findWordStart(start, atWordEnd);

		// Don't select anything if no word was found.
		if (start == end) {
			return;
		}

		final int left = start;
		final int right = end;

		setSelection(left, right);

		// The long click is performed after the current message has been handled.
		post(() -> selectRangeAndLongClick(left, right));
	}

	private void onColorPicked(int color) {
		// Kept as the last picked color, so the color menu can check the custom item later.
		textColor = color;
		applyTextColor(color);
	}

	private static boolean isPlainUnderline(ParcelableSpan span) {
		return span instanceof UnderlineSpan && !(span instanceof FormatUnderlineSpan);
	}

	private void applyLinkFromDialog(EditText input, URLSpan[] spans, Editable text, int start, int end,
			DialogInterface dialog, int which) {
		String url = input.getText().toString();
		// An empty URL leaves the text and its links unchanged.
		if (url.length() > 0) {

			// If this is an update, delete the existing link first.
			for (URLSpan span : spans) {
				text.removeSpan(span);
			}

			text.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			notifyTextModified();
		}
	}

	@SuppressWarnings ("deprecation")
	abstract class ClipboardItem extends RunnableItem {

		ClipboardItem(int titleRes, int iconRes) {
			super(titleRes, iconRes);
		}

		ClipboardManager getClipboard() {
			Context context = activity;
			return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
	}

	public void setOnTextModifiedListener(TextModifiedListener listener) {
		this.textModifiedListener = listener;
	}

	public void setImageManager(ImageManager imageManager) {
		this.imageManager = imageManager;
		if (imageManager != null) {
			setMovementMethod(new ImageTouchMovement());
		} else {
			setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	}

	public void setTextFromHtml(String html) {
		setTextFromSpanned(parseHtml(html));
	}

	public void setTextFromSpanned(Spanned spanned) {
		setText(spanned);
		// Only with an image manager is the movement method an ImageTouchMovement that can act as
		// a SpanWatcher.
		if (imageManager != null) {
			Spannable text = getText();
			// Attach the ImageTouchMovement as SpanWatcher so that it receives
			// removal events.
			text.setSpan(getMovementMethod(), 0, length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	public static class LineColorSpan implements LineBackgroundSpan {

		public final String label;
		private int lineColor = 0;

		public LineColorSpan(String l) {
			label = l;
		}

		@Override
		public void drawBackground(Canvas c, Paint p, int left, int right,
				int top, int baseline, int bottom, CharSequence text,
				int start, int end, int lnum) {
			// A line color of 0 draws nothing. Drawing is clipped to this line's rectangle, and
			// the canvas state is restored afterwards.
			if (lineColor != 0) {
				c.save();
				c.clipRect(left, top, right, bottom);
				c.drawColor(lineColor);
				c.restore();
			}
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);

		// A negative offset means the text has no selection at all.
		if (selStart < 0 || selEnd < 0) {
			CommandModePopup menu = contextMenu;
			if (menu != null) {

				// Dismiss the menu when the selection is gone.
				menu.dismiss2();
			}
			return;
		}

		// Create the menu if there is a real selection and no menu yet.
		if (selStart != selEnd && contextMenu == null) {
			ItemList list = buildContextMenuItems();
			if (toolbarHost != null) {
				contextMenu = new CommandModePopup(toolbarHost, list, popupCallback);
			} else {
				contextMenu = new CommandModePopup(activity, list, popupCallback);
			}
			contextMenu.setUseRemainingWidth(true);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Dismiss the popup menu when the text changes.
		CommandModePopup menu = contextMenu;
		if (menu != null) {
			menu.dismiss2();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		// Losing the window focus is ignored while there is a selection.
		if (!hasSelection() || hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Only one action mode may be active; the previous one is finished first.
		if (activeActionMode != null) {
			activeActionMode.finish();
		}

		activeActionMode = new ActionModeWrapper(activity, callback) {

			// popupCallback also calls finish when the popup closes, so repeated calls return
			// early.
			boolean finished;

			@Override
			public void finish() {

				// There should only be one call to finish.
				if (finished) {
					return;
				}

				finished = true;

				CommandModePopup menu = contextMenu;
				if (menu != null) {
					menu.dismiss2();
				}

				super.finish();
			}

		};

		return activeActionMode;
	}

}
