/*
 * Connects the rich text editor's image handling to a popup menu for each image and to resizable
 * image spans. When an image is tapped, onImageClick builds a menu from the span's state and the
 * constructor flags. It highlights the image until the menu is dismissed, and each action changes
 * the span or its drawable, then refreshes the span and marks the text modified. Images enter the
 * text through insertImage, which covers a one-character placeholder with a ResizableImageSpan and
 * attaches the shared ImageLoadConfig listener. When a span learns its pixel size it stores it,
 * may add a size caption and may flag itself large, which unlocks the send-size submenu built by
 * buildScaleItems. Subclasses supply the link actions through abstract hooks and can add menu
 * items.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.actions.Dialogs;
import app.util.AppUtils;
import app.util.ImageUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.selrevan.RichTextEditor.RichTextEditor;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.Locale;

abstract class RichTextImageMenu extends ImageSpanHelper implements RichTextEditor.ImageManager, ImageSpanHelper.ImageSpanCallback {

    protected final ProfiMailApp app;
    private final Context context2;
    private final androidx.fragment.app.FragmentManager fragmentManager;
    private final RichTextEditor editor;
    /**
     * Shared across spans: set by the last transparency toggle and read by insertImage, so images
     * inserted later start with the same wrap mode.
     */
    private boolean transparencyOn;
    private final boolean allowLinks;
    private final boolean allowTransparent;
    private final boolean allowResize;
    private final int highlightColor;
    /**
     * A single listener instance, attached to every span by insertImage and resetAllImageSpans.
     */
    private final ImageLoadConfig clickHandler;

    RichTextImageMenu(ProfiMailApp app, androidx.fragment.app.FragmentManager fm, RichTextEditor editor, boolean allowLinks, boolean allowResize, boolean allowTransparent) {
        super(app);
        this.app = app;
        context2 = app;
        fragmentManager = fm;
        this.editor = editor;
        this.allowLinks = allowLinks;
        this.allowResize = allowResize;
        this.allowTransparent = allowTransparent;
        // Color used by setImagePressed to tint an image while its menu is open.
        highlightColor = app.getResources().getColor(R.color.cl_attachment_highlight);
        clickHandler = new ImageLoadConfig(app, this);
    }

    /**
     * Non-editable spans get no menu. The menu holds, in order: delete, transparency, scale, add
     * link, send size, then any subclass items. Each of the last five appears only when its
     * condition holds.
     */
    @Override
    public void onImageClick(ImageSpan span, int x, int y) {
        if (!(span instanceof EditableImageSpan)) return;

        final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
        final ResizableImageSpan s = (ResizableImageSpan) span;
        final ResizableImageSpan.ResizableSpanDrawable drawable = s.getDrawable();
        items.add(new ActionItemBar.RunnableItem(R.string.delete, R.drawable.ic_action_delete) {
            public void run() {
                // Bounds are read at the time the item runs, so deletion still hits the right
                // range if text before the image changed after the menu opened.
                final Editable text = getEditableText();
                final int spanStart = text.getSpanStart(s);
                final int spanEnd = text.getSpanEnd(s);
                text.delete(spanStart, spanEnd);
            }
        });

        // Offered when transparency is allowed and the image is opaque, or when a wrap mode is
        // already set, so the option can always be switched back off.
        if ((allowTransparent && drawable.getOpacity() == PixelFormat.OPAQUE) || drawable.wrapMode > 0) {
            final ActionItemBar.CheckableItem transparency = new ActionItemBar.CheckableItem(R.string.menu_transparency, 0, 1) {
                @Override
                protected void onCheckedChanged(boolean isChecked) {
                    // Flips between wrap mode 0 and 1 by reading the current mode, not isChecked.
                    // Any nonzero mode, such as 2, switches to 0.
                    transparencyOn = drawable.wrapMode == 0;
                    drawable.setWrapMode(transparencyOn ? 1 : 0);
                    editor.refreshSpan(s);
                    editor.notifyTextModified();
                }

            };
            transparency.checked = drawable.wrapMode > 0;
            items.add(transparency);
        }

        if (allowLinks)
            items.add(new ScaleMenuItem(R.string.menu_scale, 0, s));

        // Only images without a link get this item, so it can only add a link, never edit one.
        if (s.link == null)
            items.add(new EditLinkItem(R.string.menu_add_link, s));

        // large is set by notifySizeChanged only when even a 75 percent copy would exceed 640 px,
        // so smaller images never show the send-size choices.
        if (allowResize && s.large) {
            items.add(new ActionItemBar.SubmenuItem(R.string.menu_send_size, R.drawable.ic_menu_more) {

                @Override
                public ActionItemBar.ItemList getSubmenu() {
                    return buildScaleItems(context2, s.width, s.height, s.captionValue, value -> applyCaptionValue(s, value));
                }

                // Stores the chosen percent on the span and reports it through onMaxSizeChanged.
                // It then shows it as the bottom caption, where 0 means original size and clears
                // the caption.
                private void applyCaptionValue(ResizableImageSpan s, int value) {
                    s.captionValue = value;
                    onMaxSizeChanged(s.link, s.captionValue);
                    String str = s.captionValue != 0
                            ? context2.getString(R.string.send_scaled_to, s.captionValue)
                            : null;
                    s.setCaption(str);
                    editor.refreshSpan(s);
                    editor.notifyTextModified();
                }
            });
        }

        final ActionItemBar.ItemList extraItems = getImageMenuItems(s);
        if (extraItems != null)
            items.addAll(extraItems);

        final MenuPopup menu = new MenuPopup(context2, items, new MenuPopup.MenuListener() {
            @Override
            public void onItemSelected(ActionItemBar.BarItem item) {
            }

            @Override
            public void onItemAction(ActionItemBar.BarItem item, View sender, View clicked) {
            }

            // Dismissal undoes the highlight set after show(), so the tint lasts exactly as long
            // as the menu is visible.
            @Override
            public void onDismiss() {
                setImagePressed(s, false);
                editor.refreshSpan(s);
            }
        }, editor);
        menu.setAnchorPosition(x, y, 0);
        menu.show();
        setImagePressed(s, true);
        editor.refreshSpan(s);
    }

    /**
     * Non-editable spans have no source and yield null. The same null or 0 fallback is used by
     * getImageText, getWrapMode and getScalePercent.
     */
    @Override
    public String getImageSource(ImageSpan span) {
        if (span instanceof EditableImageSpan) {
            return ((EditableImageSpan) span).source;
        }
        return null;
    }

    @Override
    public String getImageText(ImageSpan span) {
        return span instanceof EditableImageSpan ? ((EditableImageSpan) span).link : null;
    }

    @Override
    public ImageSpan createImageSpan(String source, String link, int width, int height) {
        return new ResizableImageSpan(context2, source, link, width, height);
    }

    @Override
    public int getWrapMode(ImageSpan span) {
        if (span instanceof EditableImageSpan) {
            return ((EditableImageSpan) span).getDrawable().wrapMode;
        }
        return 0;
    }

    @Override
    public void onImageRemoved(ImageSpan span) {
        if (span instanceof EditableImageSpan) {
            ((EditableImageSpan) span).release();
        }
    }

    /**
     * Redraws the span once its bitmap is available, so the layout picks up the real size.
     */
    @Override
    public void onImageLoaded(ImageSpan span) {
        editor.refreshSpan(span);
    }

    @Override
    public int getScalePercent(ImageSpan span) {
        if (span instanceof EditableImageSpan) {
            return ((EditableImageSpan) span).getDrawable().scalePercent;
        }
        return 0;
    }

    /**
     * SCREEN blending with highlightColor lightens the image. Passing false sets a null filter,
     * which removes the tint.
     */
    @Override
    public void setImagePressed(ImageSpan span, boolean hl) {
        PorterDuffColorFilter cf = hl ? new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SCREEN) : null;
        span.getDrawable().setColorFilter(cf);
    }

    /**
     * Each time it is opened, the submenu is built fresh: edit, remove, then subclass extras, then
     * the insert-link item last.
     */
    void addLinkMenuItem(ActionItemBar.ItemList items) {
        items.add(new ActionItemBar.SubmenuItem(R.string.menu_link, R.drawable.cab_ic_link) {
            @Override
            public ActionItemBar.ItemList getSubmenu() {
                final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                // Cancelling this item also calls onEdit, so both confirming and cancelling lead
                // to the edit action.
                items.add(new ActionItemBar.RunnableItem(R.string.editor_edit_image_menu, 0) {
                    @Override
                    protected void cancel() {
                        onEdit();
                    }

                    @Override
                    public void run() {
                        onEdit();
                    }
                });
                items.add(new ActionItemBar.RunnableItem(R.string.remove, R.drawable.ic_remove) {
                    @Override
                    public void run() {
                        onRemove();
                    }
                });
                final ActionItemBar.ItemList extra = getExtraMenuItems();
                if (extra != null)
                    items.addAll(extra);
                items.add(new InsertLinkItem());
                return items;
            }
        });
    }

    /**
     * Hook for subclasses. Returning null adds nothing to the link submenu.
     */
    protected ActionItemBar.ItemList getExtraMenuItems() {
        return null;
    }

    /**
     * Hook for subclasses to append items to an image's popup. Returning null adds nothing.
     */
    protected ActionItemBar.ItemList getImageMenuItems(EditableImageSpan span) {
        return null;
    }

    /**
     * Called with the span's link and the chosen send percent, where 0 means original size.
     */
    protected abstract void onMaxSizeChanged(String link, int val);

    protected abstract void onRemove();

    protected abstract void onEdit();

    public static final class LinkDialog extends Dialogs.TextEnterDialog {
        @SuppressWarnings("unused")
        public LinkDialog() {
        }

        public LinkDialog(Dialogs dLgs,
                          Dialogs.TextEnterCallback enterCallback, String title,
                          String initialText, int maxSize) {
            super(dLgs, enterCallback, title, initialText, maxSize);
        }

        /**
         * After the base behavior, the selection is forced to the end of the current text.
         */
        @Override
        public void moveCursorToEnd() {
            super.moveCursorToEnd();
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Shared base for the two link menu items. The item acts as both the dialog owner and the
     * callback that receives the entered text.
     */
    private abstract class LinkMenuItemBase extends Dialogs implements Dialogs.TextEnterCallback {

        protected LinkMenuItemBase(int labelRes) {
            super(null, labelRes, R.drawable.ic_link);
        }

        @Override
        public boolean isValid(CharSequence text) {
            final String url = text.toString();
            return url.startsWith("http://") || url.startsWith("https://");
        }

        protected void openLinkDialog(String link) {
            LinkDialog dlg = new LinkDialog(this, this, context2.getString(R.string.title_link), link, 16);
            showDialog(fragmentManager, dlg);
        }
    }

    class ScaleMenuItem extends ActionItemBar.SubmenuItem {
        private final ResizableImageSpan span;

        ScaleMenuItem(int titleId, int iconRes, ResizableImageSpan span) {
            super(titleId, iconRes);
            this.span = span;
        }

        @Override
        public ActionItemBar.ItemList getSubmenu() {
            final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
            // The current value is compared with each option's mode to decide which one shows as
            // checked.
            final int curVal = span.getDrawable().scalePercent;
            // Maps menu position to a stored value: small gives 2, large gives 1 and full size
            // gives 0.
            for (int mode = 0; mode < 3; mode++) {
                int wrapMode = 0;

                if (mode == 0)
                    wrapMode = 2;
                else if (mode == 1)
                    wrapMode = 1;

                final ScaleOption item = new ScaleOption(mode == 0 ? R.string.scale_small : mode == 1 ? R.string.scale_large : R.string.scale_full_size, 0, wrapMode);
                item.expanded = true;
                item.checked = curVal == item.mode;
                items.add(item);
            }
            return items;
        }

        class ScaleOption extends ActionItemBar.CheckableItem {

            private final int mode;

            ScaleOption(int titleId, int iconRes, int mode) {
                super(titleId, iconRes);
                this.mode = mode;
            }

            /**
             * Writes the option's value into the drawable's scalePercent field, whatever isChecked
             * says, then redraws.
             */
            @Override
            protected void onCheckedChanged(boolean isChecked) {
                span.getDrawable().scalePercent = mode;
                editor.refreshSpan(span);
                editor.notifyTextModified();
            }

        }
    }

    public Editable getEditableText() {
        return editor.getText();
    }

    /**
     * When there is no selection (-1), the image goes at the start of the text. Otherwise it
     * replaces the selected range.
     */
    void insertImage(String source, String link, boolean addSpace) {
        final Editable text = getEditableText();
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == -1 || end == -1)
            start = end = 0;
        // The span needs a character to cover, so one '.' is inserted as its placeholder.
        text.replace(start, end, String.valueOf('.'));
        // New images start at scalePercent 0, and their wrap mode follows the last transparency
        // toggle.
        final EditableImageSpan sp = new ResizableImageSpan(context2, source, link, 0, transparencyOn ? 1 : 0);
        // Exclusive on both ends, so text typed right before or after the image does not get
        // absorbed into the span.
        text.setSpan(sp, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The optional space goes after the placeholder, outside the span's range.
        if (addSpace)
            text.insert(start + 1, " ");
        sp.setListener(clickHandler);
    }

    /**
     * Gives every image span in the current text the same listener that insertImage attaches.
     */
    void resetAllImageSpans() {
        final Editable text = getEditableText();
        for (EditableImageSpan span : text.getSpans(0, text.length(), EditableImageSpan.class)) {
            span.setListener(clickHandler);
        }
    }

    void reapplyImageSpans() {
        final Editable text = editor.getText();
        ImageSpanHelper.refreshAll(text);
    }

    /**
     * Builds one checkable item per entry in PERCENTS. Each label shows the percent, or "original"
     * for 0, plus the resulting size when the width is known. The item matching
     * initialCaptionValue is checked.
     */
    static ActionItemBar.ItemList buildScaleItems(Context context, int spanWidth, int spanHeight, int initialCaptionValue, ScaleCallback callback) {
        final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
        for (int pos : PERCENTS) {
            int w;
            int h;
            // Example: for a 2000x1500 image, 35 percent gives 700x525 and is kept, while 25
            // percent gives 500x375 and is skipped. Integer division rounds down.
            if (pos > 0 && spanWidth > 0) {
                w = spanWidth * pos / 100;
                h = spanHeight * pos / 100;
                // sizes that already fit into 640px are not offered
                if (w <= 640 && h <= 640)
                    continue;
            } else {
                // For the 0 entry, or when the width is unknown, the size shown is the span's own
                // size.
                w = spanWidth;
                h = spanHeight;
            }
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            if (pos == 0)
                sb.append(context.getString(R.string.send_size_original));
            else
                sb.append(String.valueOf(pos)).append('%');

            if (spanWidth > 0) {
                sb.append('\n');
                int start = sb.length();
                sb.append(String.valueOf(w)).append('x').append(String.valueOf(h));
                String str = ImageUtils.formatMegapixels(w, h);
                if (str != null)
                    sb.append("     ").append(str);
                int end = sb.length();
                // The size line is drawn at half alpha and 60 percent text size, so it reads as a
                // subtitle under the percent.
                sb.setSpan(new AppUtils.AlphaSpan(0.5f), start, end, 0);
                sb.setSpan(new RelativeSizeSpan(0.6f), start, end, 0);
            }

            final ActionItemBar.CheckableItem item = new ActionItemBar.CheckableItem(sb, 0, pos) {

                @Override
                protected void onCheckedChanged(boolean isChecked) {
                    callback.onScaleSelected(pos);
                }
            };
            item.expanded = true;
            item.checked = initialCaptionValue == pos;
            items.add(item);
        }
        return items;
    }

    static class ResizableImageSpan extends EditableImageSpan {

        private int width, height;

        /**
         * Ratio reported with the size. Below 1, it triggers the size caption and changes how
         * applyScale computes bounds.
         */
        private float scaleRatio = 1f;

        /**
         * Percent chosen in the send-size submenu, where 0 means original size.
         */
        private int captionValue;

        /**
         * Only ever set to true, in notifySizeChanged, and never cleared afterwards.
         */
        private boolean large;

        ResizableImageSpan(Context context, String source, String link, int scalePercent, int wrapMode) {
            super(source, link, new ResizableSpanDrawable(context, scalePercent, wrapMode));
        }

        /**
         * Records the size first, so getWidth, getHeight and the send-size submenu use the latest
         * values.
         */
        @Override
        protected void notifySizeChanged(ImageLoadConfig listener, int width, int height, float ratio) {
            super.notifySizeChanged(listener, width, height, ratio);
            this.width = width;
            this.height = height;
            scaleRatio = ratio;
            if (scaleRatio < 1) {
                String str = ImageUtils.formatMegapixels(width, height);
                // Example: with width 1600 and height 1200, the caption reads "1600x1200",
                // followed by the megapixel text in parentheses when formatMegapixels returns one.
                str = String.format(Locale.US, "%dx%d", width, height) + (str != null ? String.format(Locale.US, " (%s)", str) : "");
                getDrawable().setTopCaption(str);
            }
            if (width > 640 || height > 640) {
                // Only linked, opaque images can be marked large. PERCENTS[1] is 75, so a 1000 px
                // wide image gives 750 and qualifies, while an 800x600 image gives 600x450 and
                // does not.
                if (link != null && getDrawable().getOpacity() == PixelFormat.OPAQUE) {
                    // even the largest reduced size offered still exceeds 640px
                    final int val = PERCENTS[1];
                    if ((width * val / 100 > 640 ||
                            height * val / 100 > 640))
                        large = true;

                }
            }
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public ResizableSpanDrawable getDrawable() {
            return (ResizableSpanDrawable) super.getDrawable();
        }

        /**
         * Divides the scale by the ratio when it is below 1, capped at 1. With a ratio of 0.5, a
         * scale of 0.4 becomes 0.8, and 0.6 becomes 1.2, capped to 1.
         */
        public void applyScale(float scale) {
            if (scaleRatio < 1) scale = Math.min(1, scale / scaleRatio);
            getDrawable().setScaledBounds(scale);
        };

        public void setCaption(String text2) {
            getDrawable().setBottomCaption(text2);
        }

        /**
         * Adds two right-aligned white captions with a black shadow, drawn over the image. Their x
         * positions are recomputed whenever the bounds change.
         */
        static class ResizableSpanDrawable extends EditableSpanDrawable {

            private String topCaption, bottomCaption;

            private int topCaptionX, bottomCaptionX;

            private final Paint textPaint = new Paint();
            private final int shadowRadius;
            private final int shadowOffset;

            ResizableSpanDrawable(Context context, int scalePercent, int wrapMode) {
                super(context, scalePercent, wrapMode);
                textPaint.setColor(Color.WHITE);
                textPaint.setAntiAlias(true);
                // Rounds the pixel size to the nearest integer. At density 3, the radius is 6 and
                // the offset is 3.
                shadowRadius = (int) ((2f * density) + 0.5f);
                shadowOffset = (int) ((1f * density) + 0.5f);
                textPaint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
                textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_image_text_size));
            }

            void setScaledBounds(float scale) {
                // Bounds come from the bitmap size times the scale, rounded to the nearest pixel,
                // always starting at 0,0.
                setBounds(0, 0, (int) ((bitmap.getWidth() * scale) + 0.5f), (int) ((bitmap.getHeight() * scale) + 0.5f));
            }

            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                // The top caption's baseline sits one text size below the top. The bottom caption
                // sits one font spacing lower, as a second line.
                if (topCaption != null)
                    canvas.drawText(topCaption, topCaptionX, textPaint.getTextSize(), textPaint);
                if (bottomCaption != null)
                    canvas.drawText(bottomCaption, bottomCaptionX, textPaint.getTextSize() + textPaint.getFontSpacing(), textPaint);
            }

            void setTopCaption(String str) {
                topCaption = str;
                // Right-aligned: the text width plus shadow radius, shadow offset and 1 px is kept
                // clear of the right edge.
                if (topCaption != null)
                    topCaptionX = getBounds().right - ((int) textPaint.measureText(topCaption) + shadowRadius + shadowOffset + 1);
            }

            void setBottomCaption(String str) {
                bottomCaption = str;
                if (bottomCaption != null)
                    bottomCaptionX = getBounds().right - ((int) textPaint.measureText(bottomCaption) + shadowRadius + shadowOffset + 1);
            }

            /**
             * A new right edge moves right-aligned captions, so both are repositioned after the
             * base call.
             */
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                super.setBounds(left, top, right, bottom);
                if (topCaption != null)
                    setTopCaption(topCaption);
                if (bottomCaption != null)
                    setBottomCaption(bottomCaption);

            }
        }
    }

    private class EditLinkItem extends LinkMenuItemBase {
        private final ResizableImageSpan span;

        EditLinkItem(int labelRes, ResizableImageSpan span) {
            super(labelRes);
            this.span = span;
        }

        /**
         * Stores the entered link on the span, then redraws and marks the text modified.
         */
        @Override
        public void onResult(String link) {
            span.setLink(link);
            editor.refreshSpan(span);
            editor.notifyTextModified();
        }

        /**
         * The dialog is prefilled with the span's source.
         */
        @Override
        public void run() {
            openLinkDialog(span.getSource());
        }
    }

    private class InsertLinkItem extends LinkMenuItemBase {
        InsertLinkItem() {
            super(R.string.insert_link);
        }

        /**
         * The entered URL becomes the source of a new image with no link, followed by a space.
         */
        @Override
        public void onResult(String link) {
            insertImage(link, null, true);
        }

        @Override
        public void run() {
            openLinkDialog("http://www.");
        }
    }

    /**
     * Percent choices for the send size, where 0 means original size. notifySizeChanged reads
     * index 1 as the largest reduced size.
     */
    static final int[] PERCENTS = { 0, 75, 50, 35, 25 };


    /**
     * Receives the chosen percent, or 0 for original size.
     */
    interface ScaleCallback {
        void onScaleSelected(int percent);
    }
}
