/*
 * Base for entries of a tree-shaped list: each item knows its depth and parent node and supplies a
 * title, icon, value, view type and optional background-task progress. Its ViewHolder binds one
 * item to a reused row view. It fills the title and icon, indents the content view by depth, and
 * shows the task's subtitle, spinner and progress bar. bind must run before updateInfo,
 * refreshProgress, updateProgressIcon or updateSubtitle, since those read the bound item.
 * FileSource describes an item that can be opened as a stream, with a URI, name and MIME type.
 */
package app.cert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.BackgroundTask;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.Fragment.TreeListFragment;

import java.io.IOException;
import java.io.InputStream;

import app.actionbar.ActionItemBar;

public abstract class ListItem {
    public int indentLevel;
    public TreeNode.CheckableTreeNode parent;


    /**
     * Returns the task whose progress the row shows; null, the default, hides the spinner,
     * subtitle and progress bar.
     */
    protected BackgroundTask getProgressInfo() {
        return null;
    }

    public abstract ViewHolder createViewHolder(ViewGroup viewGroup);

    public ActionItemBar.ItemList getFragmentInfo(Fragment fragment) {
        return null;
    }

    public int getIconResId() {
        return 0;
    }

    public abstract CharSequence getTitle();

    public abstract Object getValue();

    public abstract int getViewType();

    public abstract byte getTypeCode();

    /**
     * Walks parent links upward, comparing by identity; the item itself does not count, and
     * reaching a null parent gives false.
     */
    public boolean hasAncestor(TreeNode.CheckableTreeNode ancestor) {
        ListItem node = this.parent;

        while(true) {
            if (node == null) {
                return false;
            }

            if (node == ancestor) {
                break;
            }

            node = node.parent;
        }

        return true;
    }

    public void onAttached(View view) {
    }

    public void onDetached() {
    }

    @Override
    public String toString() {
        return this.getTitle().toString();
    }

    public abstract static class ViewHolder {
        public final CheckBox checkBox;
        public final ViewGroup itemView;
        public final ImageView iconView;
        public final CheckBox toggleBox;
        public final TextView subtitleView;
        public final TextView titleView;
        public ListItem item;
        private RelativeLayout.LayoutParams indentParams;
        private int baseLeftMargin;
        private int indentWidth;
        private final ProgressBar progressBar;
        private ProgressBar progressSpinner;
        private int progressIconRes;
        protected View contentView;

        protected ViewHolder(ViewGroup itemView) {
            // -2 differs from both 0 and -1, so a first setProgressIcon call with either always
            // applies. Any looked-up view may be absent from the layout and stays null; the
            // methods below check for that before use. The view to indent starts as the icon.
            this.progressIconRes = -2;
            this.itemView = itemView;
            this.titleView = itemView.findViewById(2131296581);
            this.iconView = itemView.findViewById(2131296558);
            this.checkBox = itemView.findViewById(2131296599);
            this.toggleBox = itemView.findViewById(2131296437);
            CheckBox toggleBox = this.toggleBox;

            if (toggleBox != null) {
                // mutate gives this row its own drawable state, so rescaling its bitmaps does not
                // change a background shared with other rows.
                Drawable drawable = toggleBox.getBackground().mutate();
                scaleLayerBitmaps(toggleBox.getContext().getResources().getDisplayMetrics(), drawable);
                this.toggleBox.setBackground(drawable);
            }

            this.subtitleView = itemView.findViewById(2131296870);
            TextView subtitleView = this.subtitleView;

            if (subtitleView != null) {
                // The subtitle stays hidden until text is set.
                subtitleView.setVisibility(View.GONE);
            }

            this.progressBar = itemView.findViewById(2131296754);
            this.contentView = this.iconView;
        }

        /**
         * Sets the display density as the target on bitmap layers and on bitmap children of
         * state-list layers, so they draw at screen density; other drawable kinds and deeper
         * nesting are left as they are.
         */
        private static void scaleLayerBitmaps(DisplayMetrics metrics, Drawable drawable) {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) drawable;
                int count = ld.getNumberOfLayers();

                while (--count >= 0) {
                    Drawable child = ld.getDrawable(count);
                    if (child instanceof BitmapDrawable) {
                        ((BitmapDrawable) child).setTargetDensity(metrics);
                    } else if (child instanceof StateListDrawable) {
                        StateListDrawable sl = (StateListDrawable) child;
                        DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) sl.getConstantState();
                        int childCount = state.getChildCount();

                        while (--childCount >= 0) {
                            Drawable drawable2 = state.getChildren()[childCount];
                            if (drawable2 instanceof BitmapDrawable) {
                                ((BitmapDrawable) drawable2).setTargetDensity(metrics);
                            }
                        }
                    }
                }
            }
        }

        protected static int getIndentWidth(Resources res) {
            return res.getDimensionPixelOffset(2131099834);
        }

        public void bind(ListItem item) {
            // Identity check; a holder rebound to the same item skips the toggle reset below.
            boolean itemChanged = this.item != item;
            this.item = item;

            if (this.titleView != null) {
                CharSequence title = item.getTitle();
                // Text is set only when it differs, avoiding needless relayout; a null title is
                // always set.
                if (title == null || !title.equals(this.titleView.getText())) {
                    this.titleView.setText(title);
                }
            }

            if (this.iconView != null) {

                int iconResId = this.item.getIconResId();
                // A zero id leaves whatever image the view already shows.
                if (iconResId != 0) {
                    this.iconView.setImageResource(iconResId);

                }
            }

            if (this.contentView != null) {
                RelativeLayout.LayoutParams layoutParams;
                // Layout params, base margin and indent width are captured on the first bind after
                // the content view is set, so later binds measure from the unindented margin.
                if (this.indentParams == null) {
                    layoutParams = (RelativeLayout.LayoutParams) this.contentView.getLayoutParams();
                    this.indentParams = layoutParams;
                    this.baseLeftMargin = layoutParams.leftMargin;
                    this.indentWidth = getIndentWidth(this.getContext2().getResources());
                }

                // indent by tree depth, at most 4 levels
                int marginStart = this.baseLeftMargin + Math.min(this.item.indentLevel, 4) * this.indentWidth;
                layoutParams = this.indentParams;

                // Example: base margin 16, indent width 24 and depth 6 give 16 + 4 * 24 = 112;
                // layout is requested only when the margin actually changes.
                if (layoutParams.leftMargin != marginStart) {
                    layoutParams.leftMargin = marginStart;
                    this.contentView.requestLayout();
                }
            }

            this.updateInfo();

            if (this.toggleBox != null) {
                // On a new item, the layer found by id is reset to the wildcard state and jumped
                // there, so a reused row does not animate from the previous item's state.
                if (itemChanged) {
                    Drawable background = this.toggleBox.getBackground();
                    if (background instanceof LayerDrawable) {
                        LayerDrawable ld = (LayerDrawable) background;

                        Drawable drawable = ld.findDrawableByLayerId(2131296438);
                        if (drawable != null) {
                            drawable.setState(StateSet.WILD_CARD);
                            drawable.jumpToCurrentState();
                        }
                    }
                }
            }

        }

        /**
         * Refreshes the spinner, subtitle and progress bar from the item's current task;
         * refreshProgress, updateProgressIcon and updateSubtitle each redo one of these parts
         * alone.
         */
        public void updateInfo() {
            BackgroundTask progressInfo = this.item.getProgressInfo();
            setProgressIcon(progressInfo == null ? 0 : progressInfo.getProgress());
            CharSequence subtitle = progressInfo == null ? null : progressInfo.getTitle();
            setSubtitle2(subtitle);
            this.updateProgressBar(progressInfo);
        }

        public void refreshProgress() {
            BackgroundTask info = this.item.getProgressInfo();
            this.updateProgressBar(info);
        }

        public void updateProgressIcon() {
            BackgroundTask progressInfo = this.item.getProgressInfo();
            setProgressIcon(progressInfo == null ? 0 : progressInfo.getProgress());
        }

        /**
         * 0 removes the spinner, -1 shows one with the default indeterminate drawable, and any
         * other value is a drawable resource used as the spinner's image. Any change removes the
         * old spinner and adds a fresh one to the row.
         */
        public void setProgressIcon(int iconRes) {
            if (this.progressIconRes != iconRes) {
                ProgressBar progressBar = this.progressSpinner;

                if (progressBar != null) {
                    this.itemView.removeView(progressBar);
                    this.progressSpinner = null;
                }

                if (iconRes != 0 && this.progressSpinner == null) {
                    this.progressSpinner = new ProgressBar(this.getContext2(), null, android.R.attr.progressBarStyleSmall);
                    this.progressSpinner.setId(2131296362);
                    // -1 keeps the default indeterminate drawable
                    if (iconRes != -1) {
                        progressBar = this.progressSpinner;
                        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(progressBar.getContext(), iconRes));
                    }

                    this.itemView.addView(this.progressSpinner, TreeListFragment.contentParams);
                }

                this.progressIconRes = iconRes;
            }
        }

        public void updateSubtitle() {
            BackgroundTask progressInfo = this.item.getProgressInfo();
            setSubtitle2(progressInfo == null ? null : progressInfo.getTitle());
        }

        /**
         * The bar is hidden when there is no task or its getMax returns -1; otherwise it is shown
         * on a fixed scale of 1000, with progress and secondary progress taken from the task.
         */
        protected void updateProgressBar(BackgroundTask task) {

            int max;
            if (this.progressBar != null) {
                if (task == null) {
                    max = -1;
                } else {
                    max = task.getMax();
                }

                if (max == -1) {
                    this.progressBar.setVisibility(View.GONE);
                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.progressBar.setMax(1000);
                    this.progressBar.setProgress(max);
                    this.progressBar.setSecondaryProgress(task.getFlags());

                }
            }
        }

        public void setSubtitle2(CharSequence newText) {
            if (this.subtitleView != null) {
                // Null or empty text hides the view, so rows without a task show no blank line.
                if (TextUtils.isEmpty(newText)) {
                    this.subtitleView.setVisibility(View.GONE);
                } else {
                    this.subtitleView.setVisibility(View.VISIBLE);
                    if (!TextUtils.equals(this.subtitleView.getText(), newText)) {
                        this.subtitleView.setText(newText);
                    }
                }
            }
        }

        protected final Context getContext2() {
            return this.itemView.getContext();
        }

        /**
         * Moving the indent to another view restores the old view's base margin and drops the
         * cached params, so the next bind captures them from the new view; the indent width stays
         * cached.
         */
        protected void setContentView(View view) {

            if (this.contentView != view) {
                RelativeLayout.LayoutParams layoutParams;
                this.contentView = view;
                layoutParams = this.indentParams;
                if (layoutParams != null) {
                    layoutParams.leftMargin = this.baseLeftMargin;
                    this.indentParams = null;
                }
            }

        }
    }

    /**
     * Source of a file's content, with its URI, name and MIME type; openStream may fail with
     * IOException.
     */
    public interface FileSource {
        Uri getUri();

        String getFileName();

        String getMimeType();

        InputStream openStream() throws IOException;
    }
}
