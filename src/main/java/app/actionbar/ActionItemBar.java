/*
 * Lays out a horizontal bar of command buttons built from a list of BarItem objects, placing as
 * many as fit at the right end and sending the rest to a popup opened by an overflow button.
 * onMeasure and onLayout run the same fitting pass. An optional start view and custom view take
 * width first, then items are inflated lazily through getItemView and placed until one, plus room
 * for the overflow button, no longer fits, which sets visibleCount. Clicks on buttons or popup
 * rows go through ItemClickHandler, which toggles check boxes, opens submenus, runs RunnableItems
 * and forwards other items to the ItemActionListener. While a popup is open, the popup field
 * routes check changes and dismissal through it.
 */
package app.actionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a cloned item list and a parallel itemViews cache; both are replaced together in setItems,
 * so an index into one always matches the other.
 */
public class ActionItemBar extends LinearLayout {

    /** Callback interface for receiving item click notifications. */
    public interface ItemActionListener {
        /**
         * Called on every click, on a bar button or a popup row, before the item is acted on.
         */
        void onItemSelected(BarItem item);
        /**
         * Called after a click on an item that is neither a SubmenuItem nor a RunnableItem; those
         * are handled inside the bar instead.
         */
        void onItemChosen(BarItem item);
    }

    /** Empty implementation of the toolbar and command listeners. */
    public abstract static class ItemListenerAdapter implements ToolbarPopup.ToolbarListener,
        CommandModePopup.CommandListener {

        @Override
        public void onItemSelected(BarItem item) {
        }

        @Override
        public final void onItemChosen(BarItem item) {
        }

        @Override
        public void onNavigateUp() {
        }

        @Override
        public void onCommandClosed() {
        }
    }

    /**
     * Immutable identity (id, title resource, icon resource) plus mutable display data; the
     * mutable fields take part in equals, so setItems treats a changed title, subtitle, icon or
     * visibility as a new list.
     */
    public abstract static class BarItem {
        /** Identifier for this item. */
        public final int itemId;

        /** String resource ID for the title. */
        public final int titleRes;

        /** Drawable resource ID for the icon. */
        public final int iconRes;

        /**
         * Read by layout through isItemVisible to enable or disable the button; it is not used to
         * hide the button.
         */
        private boolean visible = true;

        /**
         * Title text, used when no title resource ID is given.
         */
        public CharSequence title;

        /**
         * Icon drawable, used in place of the icon resource ID when set.
         */
        Drawable icon;

        /**
         * Second line shown under the title, if set.
         */
        public CharSequence subtitle;

        /**
         * If true, this item and all items after it go to the overflow menu.
         */
        public boolean wrapBefore;

        public boolean isVisible() {
            return visible;
        }

        protected BarItem(int titleRes, int iconRes, int itemId) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.itemId = itemId;
        }

        protected BarItem(CharSequence title, int iconRes, int itemId) {
            titleRes = 0;
            this.title = title;
            this.iconRes = iconRes;
            this.itemId = itemId;
        }

        protected BarItem(int titleRes, int iconRes) {
            this(titleRes, iconRes, 0);
        }

        // equals between two BarItems is true if their IDs, titles/icons and mutable data
        // values are the same.
        @Override
        public boolean equals(Object obj) {
            // A title string is compared only when titleRes is 0; with a title resource set, equal
            // resource IDs are enough. Icons are matched first by identity and then by
            // Drawable.equals.
            BarItem other = (BarItem) obj;
            return itemId == other.itemId
                && titleRes == other.titleRes
                && iconRes == other.iconRes
                && visible == other.visible
                && (TextUtils.equals(title, other.title) || titleRes != 0)
                && TextUtils.equals(subtitle, other.subtitle)
                && (icon == other.icon || icon != null && icon.equals(other.icon));
        }

        /**
         * Reads the field directly, so overrides of isVisible, such as SpacerItem's, do not change
         * what this returns.
         */
        static boolean isItemVisible(BarItem item) {
            return item.visible;
        }

        /**
         * Writes the field without requesting layout; setItemChecked pairs this call with
         * invalidate and requestLayout.
         */
        static void setItemVisible(BarItem item, boolean visible) {
            item.visible = visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setIcon2(Drawable icon) {
            this.icon = icon;
        }
    }

    /**
     * Subclass of BarItem that supports a runnable callback that's triggered
     * when the command button is clicked.
     */
    public abstract static class RunnableItem extends BarItem implements Runnable {
        protected RunnableItem(CharSequence title, int iconRes, int itemId) {
            super(title, iconRes, itemId);
        }

        protected RunnableItem(CharSequence title, int iconRes) {
            this(title, iconRes, 0);
        }

        protected RunnableItem(int titleRes, int iconRes) {
            super(titleRes, iconRes);
        }

        /**
         * Invoked by the bar's long-click listener; the long click is consumed whether or not a
         * subclass does anything here.
         */
        protected void cancel() {
        }
    }

    /**
     * Subclass of BarItem that displays a submenu whenever the item is pressed.
     */
    public abstract static class SubmenuItem extends BarItem {
        protected SubmenuItem(CharSequence title, int iconRes) {
            super(title, iconRes, 0);
        }

        protected SubmenuItem(int titleRes, int iconRes) {
            super(titleRes, iconRes);
        }

        /**
         * Called each time the item is activated; a null result shows no popup but still dismisses
         * any open one.
         */
        public abstract ItemList getSubmenu();
    }

    /**
     * Subclass of BarItem that always reports itself as not visible.
     */
    public static class SpacerItem extends BarItem {
        public SpacerItem(CharSequence title) {
            super(title, 0, 0);
        }

        public SpacerItem(CharSequence title, int iconRes) {
            super(title, iconRes, 0);
        }

        public SpacerItem(int titleRes) {
            super(titleRes, 0);
        }

        public SpacerItem(int titleRes, int iconRes) {
            super(titleRes, iconRes);
        }

        /**
         * Not read by this class's layout.
         */
        public int spacing;

        @Override
        public boolean isVisible() {
            return false;
        }
    }

    /**
     * Subclass of BarItem that displays a check box.
     */
    public static class CheckableItem extends BarItem {
        public CheckableItem(CharSequence title, int iconRes) {
            super(title, iconRes, 0);
        }

        public CheckableItem(int titleRes, int iconRes) {
            super(titleRes, iconRes);
        }

        /**
         * If true, dismiss popup after selection.
         */
        public boolean dismissOnClick = true;

        /**
         * If true, draw a checkbox with its checked state set to this value.
         */
        public boolean checked;

        public boolean expanded;

        protected void onCheckedChanged(boolean checked) {
        }

        @Override
        public boolean equals(Object obj) {
            // Returns false when the other object is a CheckableItem with a different checked
            // state, so setItems sees a toggled check as a change; in every other case the base
            // comparison decides.
            return (obj instanceof CheckableItem) && ((CheckableItem) obj).checked != checked
                ? false : super.equals(obj);
        }

        void updateCheckbox(View tag) {
            // Every check-box layout chosen in getItemView must contain a Checkable view with this
            // ID.
            Checkable cb = (Checkable) tag.findViewById(R.id.checkbox);
            cb.setChecked(checked);
        }

        public CheckableItem(int titleRes, int iconRes, int itemId) {
            super(titleRes, iconRes, itemId);
        }

        public CheckableItem(CharSequence title, int iconRes, int itemId) {
            super(title, iconRes, itemId);
        }
    }

    @SuppressWarnings("serial")
    public static class ItemList extends ArrayList<BarItem> {
        public ItemList() {
        }

        /**
         * Adds the items in argument order, reserving capacity first; an empty argument list
         * leaves the list empty.
         */
        public ItemList(BarItem... items) {
            if (items.length > 0) {
                ensureCapacity(items.length);
                for (BarItem item : items) {
                    add(item);
                }
            }
        }

        public ItemList(int capacity) {
            super(capacity);
        }
    }

    protected final ItemActionListener listener;

    private ItemList items;

    private View customView;

    /**
     * One slot per item, filled lazily by getItemView and reset by setItems; a null slot means
     * that item's button has not been inflated yet.
     */
    private View[] itemViews;

    private final View overflowButton;

    // index where overflow button is inserted, and elements at equal and greater indices are
    // collected into the "more" popup
    private int visibleCount;

    /**
     * Natural width of the overflow button, measured once in the constructor and reserved in every
     * fit check.
     */
    private final int overflowWidth;

    private final Drawable overflowDivider;

    private final int dividerWidth;

    /**
     * Set by updateCompactMode during onMeasure; getItemView reads it when inflating, so views
     * already cached keep the layout chosen when they were first created.
     */
    private boolean compactMode;

    /**
     * Non-null only while a popup is open; ItemClickHandler.onDismiss clears it.
     */
    private MenuPopup popup;

    protected final Activity activity;

    private final LayoutInflater inflater;

    protected View startView;

    /**
     * Selects the compact-mode rule in updateCompactMode; the default 2 means compact when the bar
     * is at least widthLimit dp wide.
     */
    private int layoutMode = 2;

    /**
     * In density-independent pixels; updateCompactMode multiplies it by display density before
     * comparing.
     */
    private int widthLimit = 450;

    protected boolean useRemainingWidth;

    /**
     * Fraction of the bar width the start view may use; a value of 1 or more removes the cap
     * except for the overflow reservation.
     */
    private float titleMaxWidthRatio = 0.5f;

    private float customMaxWidthRatio = 0.5f;

    protected boolean dismissed;

    private final MenuPopup.MenuListener popupCallback = new ItemClickHandler();

    /**
     * Scratch list for onLayout: every child is detached into it, views that are placed again are
     * taken back out, and whatever remains is removed at the end.
     */
    private final List<View> detachedViews = new ArrayList<>();

    private final android.view.View.OnClickListener clickListener = view -> onItemClick(view);

    private final android.view.View.OnLongClickListener longClickListener = new android.view.View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            // The tag is the BarItem set by getItemView.
            BarItem item = (BarItem) view.getTag();
            if (item instanceof ActionItemBar.RunnableItem) {
                ((RunnableItem) item).cancel();
                return true;
            } else {
                // Returning false lets the platform fall back to its default long-click handling.
                return false;
            }
        }
    };

    CommandModePopup childPopup;

    public ActionItemBar(Activity activity, ItemActionListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        // load the divider drawn between the buttons and inflate the overflow button
        Resources res = activity.getResources();
        // The divider is drawn by onDraw between buttons; its intrinsic width sets how much space
        // each divider occupies.
        overflowDivider = res.getDrawable(R.drawable.overflow_divider);
        dividerWidth = overflowDivider.getIntrinsicWidth();
        // A LinearLayout skips onDraw by default, so this is needed for the dividers to be drawn.
        setWillNotDraw(false);

        inflater = activity.getLayoutInflater();
        overflowButton = inflater.inflate(R.layout.overflow_layout, this, false);

        // find the overflow button's width
        overflowButton.measure(0, 0);
        overflowWidth = overflowButton.getMeasuredWidth();
        overflowButton.setOnClickListener(view -> onOverflowClick(view));
        int toolbarHeight = res.getDimensionPixelSize(R.dimen.toolbar_popup_height);
        // -1 is MATCH_PARENT, so the bar spans its parent's width at the toolbar popup height.
        setLayoutParams(new LayoutParams(-1, toolbarHeight));
    }

    // add self to existing view
    public ActionItemBar(Activity activity, ViewGroup parent, ItemList items, ItemActionListener listener) {
        this(activity, listener);
        // With no parent given, the bar attaches itself to the platform action bar container found
        // by resource name.
        if (parent == null) {
            parent = findActionBarContainer(activity);
        }
        parent.addView(this);
        // Items are set only after the bar is attached, so the requested layout runs with a
        // parent; onMeasure reads the parent's layout params.
        setItems(items);
    }

    private View getItemView(int which) {
        View result = itemViews[which];
        if (result == null) {
            BarItem item = items.get(which);
            int resId;
            // The layout depends on both the item type and compactMode, for example the compact
            // check-box layout for a CheckableItem in compact mode.
            if (item instanceof CheckableItem) {
                resId = compactMode ? R.layout.command_layout_check_compact : R.layout.command_layout_check;
            } else if (item instanceof SubmenuItem) {
                resId = compactMode ? R.layout.command_layout_expander_compact : R.layout.command_layout_expander;
            } else {
                resId = compactMode ? R.layout.command_layout_compact : R.layout.command_layout;

            }
            itemViews[which] =
                result = inflater.inflate(resId, this, false);

            TextView textView = (TextView) result.findViewById(R.id.text);
            // The title string wins over the title resource; a subtitle goes on a second line, or
            // stands alone when there is no title.
            CharSequence title = item.title != null ? item.title
                    : item.titleRes != 0 ? getResources().getString(item.titleRes) : null;
            if (item.subtitle != null) {
                title = title == null ? item.subtitle : TextUtils.concat(title, "\n", item.subtitle);
            }
            if (title != null) {
                // In compact mode the title is split onto two lines by wrapTitle.
                textView.setText(compactMode ? wrapTitle(title) : title);
            } else {
                textView.setVisibility(GONE);
            }

            ImageView imageView = (ImageView) result.findViewById(R.id.icon);
            // A drawable set through setIcon2 takes precedence over the icon resource; with
            // neither, the icon view is hidden.
            if (item.icon != null) {
                imageView.setImageDrawable(item.icon);
            } else if (item.iconRes != 0) {
                imageView.setImageResource(item.iconRes);
            } else {
                imageView.setVisibility(GONE);
            }
            result.setOnClickListener(clickListener);
            result.setOnLongClickListener(longClickListener);
            // The tag links the view back to its item for the click listeners, setCheckedItem and
            // performOverflowClick.
            result.setTag(item);
        }
        return result;
    }

    protected static ViewGroup findActionBarContainer(Activity activity) {
        Resources res = activity.getResources();
        // The identifier is resolved from the fully qualified name, so the package and type
        // arguments are null.
        int id = res.getIdentifier("android:id/action_bar_container", null, null);
        return (ViewGroup) activity.findViewById(id);
    }

    private void onOverflowClick(View v) {
        int index = visibleCount;
        int count = items.size();
        // The popup lists every item from visibleCount to the end, which are the ones not placed
        // on the bar; subList is a view over the live item list.
        showPopupMenu(items.subList(index, count), v);
    }

    private void onItemClick(View v) {
        BarItem item = (BarItem) v.getTag();
        // A button click follows the same path as a popup row, with the button serving as both the
        // item view and the anchor for any submenu popup.
        popupCallback.onItemSelected(item);
        popupCallback.onItemAction(item, v, v);

        // Refreshes the check box after the handler has toggled the checked flag.
        if (item instanceof CheckableItem) {
            ((CheckableItem) item).updateCheckbox(v);
        }
    }

    private int measureChildWithRatio(View child, int measuredWidth, float widthRatio,
            int heightMeasureSpec) {
        // Leaves room for the overflow button when there are items; the ratio then caps the width,
        // for example 1000 px at ratio 0.5 with a 48 px overflow gives min(952, 500) = 500 as the
        // AT_MOST limit.
        int childWidth = (items == null || items.size() == 0) ? measuredWidth : measuredWidth - overflowWidth;
        if (widthRatio < 1) {
            childWidth = Math.min(childWidth, (int)(measuredWidth * widthRatio));
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
        measureChild(child, childWidthSpec, heightMeasureSpec);
        return child.getMeasuredWidth();
    }

    /**
     * Places a child inside the given box according to its LinearLayout gravity, then remeasures
     * it at exactly its final size so its contents fit the box.
     */
    private void layoutChildAligned(View child, int left, int top, int right, int bottom) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        int childHeight = child.getMeasuredHeight();
        int height = bottom - top;
        int extraSpaceY = height - childHeight;

        if (extraSpaceY > 0) { // child height < overall height
            // A gravity of -1 means none was set; the child then stays at the top with its
            // measured height.
            if (lp.gravity != -1) {
                switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.FILL_VERTICAL:
                        childHeight = height;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        top += extraSpaceY / 2;
                        break;
                    case Gravity.BOTTOM:
                        top += extraSpaceY;
                        break;
                    case Gravity.TOP:
                    default:
                        break;
                }
            }
            // Any spare height is always trimmed to the child's height, except FILL_VERTICAL,
            // which keeps the full box.
            bottom = top + childHeight;
        }

        int childWidth = child.getMeasuredWidth();
        int width = right - left;
        int extraSpaceX = width - childWidth;

        if (extraSpaceX > 0) { // child width < overall width
            if (lp.gravity != -1) {
                switch (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.FILL_HORIZONTAL:
                        childWidth = width;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        left += extraSpaceX / 2;
                        break;
                    case Gravity.RIGHT:
                        left += extraSpaceX;
                        break;
                    case Gravity.LEFT:
                    default:
                        break;
                }
                // The width is trimmed only when a gravity is set; with gravity -1 the child is
                // stretched to the full box width.
                right = left + childWidth;
            }
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);
        measureChild(child, widthSpec, heightSpec);
        child.layout(left, top, right, bottom);
    }

    /**
     * Mode 0 and mode 4 force the normal layout, mode 1 forces compact, mode 2 compares the whole
     * bar width and mode 3 the width left after the start and custom views; other values keep the
     * previous state.
     */
    private void updateCompactMode(int measuredWidth, int overflowSpace) {
        switch (layoutMode) {
            case 0:
                compactMode = false;
                break;
            case 1:
                compactMode = true;
                break;
            case 2:
                // For example, at density 2 with the default limit of 450 the bar turns compact at
                // 900 px or wider.
                compactMode = measuredWidth >= (int)(getResources().getDisplayMetrics().density
                            * widthLimit);
                break;
            case 3:
                compactMode = overflowSpace >= (int)(getResources().getDisplayMetrics().density
                            * widthLimit);
                break;
            case 4:
                compactMode = false;
                break;
            default:
                break;
        }
    }

    private void showPopupMenu(List<BarItem> overflowItems, View alignWith) {
        // Replaces any popup reference; ItemClickHandler.onPopupCreated and onDismiss also
        // maintain this field.
        popup = new MenuPopup(getContext(), overflowItems, popupCallback, alignWith);
        popup.show();
    }

    /**
     * Splits titles of seven or more characters at the space nearest their middle; shorter titles
     * and titles without spaces are returned unchanged.
     */
    private static CharSequence wrapTitle(CharSequence title) {
        int length = title.length();
        if (length >= 7) {
            // For example, "Save file as" has length 12, so pos is 6; the next space is at 9 and
            // the previous at 4, and since 5 - 4 = 1 is less than 9 - 6 = 3 the split is at 4,
            // giving "Save" and "file as".
            int pos = (length + 1) / 2;
            String str = title.toString();
            int indexNext = str.indexOf(' ', pos);
            int indexPrev = str.lastIndexOf(' ', pos - 1);
            int split = indexNext == -1
                    || ((indexPrev != -1) && (pos - 1 - indexPrev) < (indexNext - pos))
                 ? indexPrev : indexNext;
            if (split != -1) {
                title = str.substring(0, split) + "\n" + str.substring(split + 1);
            }
        }
        return title;
    }

    public void dismiss2() {
        // The flag makes repeated calls harmless; after the first call the bar is not removed
        // again.
        if (!dismissed) {
            dismissed = true;
            ViewGroup parent = getParentView();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    public View getCustomView() {
        return customView;
    }

    public int getItemLayoutMode() {
        return layoutMode;
    }

    public int getItemLayoutWidthLimit() {
        return widthLimit;
    }

    public View getOverflowButtonView() {
        return overflowButton;
    }

    public ViewGroup getParentView() {
        return (ViewGroup) getParent();
    }

    /**
     * Matches by title resource ID and affects only the first matching item.
     */
    public void setItemCheckedById(int titleId, boolean value) {
        if (items != null) {
            for (BarItem item : items) {
                if (item.titleRes == titleId) {
                    setItemChecked(item, value);
                    break;
                }
            }
        }
    }

    public void setItemChecked(BarItem item, boolean value) {
        // Changes the item's visible flag, which onLayout uses to enable or disable the button,
        // and relayouts only when the value changes and the item is in the current list.
        if (BarItem.isItemVisible(item) != value) {
            BarItem.setItemVisible(item, value);
            int index = items != null ? items.indexOf(item) : -1;
            if (index != -1) {
                View view = itemViews[index];
                if (view != null) {
                    view.invalidate();
                }
                requestLayout();
            }
        }
    }

    public void setCheckedItem(CheckableItem cb, boolean value) {
        // While a popup is open it gets the first chance; if it reports handling the item, the
        // bar's own state is left alone.
        if (popup != null ? popup.setItemChecked(cb, value) : false) {
            return;
        }
        if (cb.checked != value) {
            cb.checked = value;
            if (itemViews != null) {
                for (View v : itemViews) {
                    // The measure and layout loops inflate views in index order, so the first null
                    // slot means no later item has a view either.
                    if (v == null) {
                        break;
                    }
                    if (v.getTag() == cb) {
                        cb.updateCheckbox(v);
                        break;
                    }
                }
            }
        }
    }

    public View getViewForItem(BarItem item) {
        if (items != null) {
            // Only items currently on the bar are searched; an item in the overflow popup yields
            // null.
            for (int i = 0; i < items.size() && i < visibleCount; i++) {
                if (items.get(i) == item) {
                    return itemViews[i];
                }
            }
        }
        return null;
    }

    public boolean performOverflowClick() {
        if (items == null) {
            return false;
        }
        final int count = items.size();
        // When the overflow button is shown it is clicked, opening the popup of remaining items.
        if (visibleCount < count) {
            overflowButton.performClick();
            return true;
        }
        // no visible overflow button; examine individual items
        for (int i = 0; i < count; ++i) {
            View view = itemViews[i];
            if (view == null) {
                return false;
            }
            BarItem item = items.get(i);
            // Without an overflow button, the first shown SubmenuItem is opened as if it had been
            // clicked.
            if (item instanceof SubmenuItem) {
                popupCallback.onItemAction(item, view, view);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (itemViews == null) {
            return;
        }
        int offs = dividerWidth / 2;
        // The overflow button, when shown, counts as one more slot; dividers go before every slot
        // except the first.
        int end = visibleCount;
        if (end < items.size()) {
            ++end;
        }
        // For example, with visibleCount 2 and four items, end is 3 and dividers are drawn before
        // itemViews[1] and before the overflow button.
        for (int i = 1; i < end; ++i) {
            View view;
            if (i < visibleCount) {
                view = itemViews[i];
            } else {
                view = overflowButton;
            }
            if (view == null) {
                return;
            }
            // Each divider is centred on the left edge of its button.
            int left = view.getLeft() - offs;
            overflowDivider.setBounds(left, 0, left + dividerWidth, getHeight());
            overflowDivider.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are positioned in this view's own coordinates, so the height is kept and the
        // top is moved to 0.
        if (top != 0) {
            bottom -= top;
            top = 0;
        }
        int childCount = getChildCount();
        detachedViews.clear();
        // Detaching rather than removing lets views that are placed again be reattached cheaply;
        // views never reattached are removed at the end.
        while (--childCount >= 0) {
            View child = getChildAt(childCount);
            detachedViews.add(child);
            detachViewFromParent(childCount);
        }
        visibleCount = 0;
        int startViewRight = 0;
        int contentLeft = left;
        // The start view is placed at the left and its width comes out of the space left for the
        // buttons.
        if (startView != null) {
            startViewRight = left + startView.getMeasuredWidth();
            ViewGroup.LayoutParams params = startView.getLayoutParams();
            if (detachedViews.remove(startView)) {
                attachViewToParent(startView, -1, params);
            } else {
                addViewInLayout(startView, -1, params, true);
            }
            contentLeft = startViewRight;
        }
        int availableWidth = right - contentLeft;

        boolean hasCustomView = customView != null && customView.getVisibility() != View.GONE;
        if (hasCustomView) {
            ViewGroup.LayoutParams params = customView.getLayoutParams();
            if (detachedViews.remove(customView)) {
                attachViewToParent(customView, -1, params);
            } else {
                addViewInLayout(customView, -1, params, true);
            }
            availableWidth -= customView.getMeasuredWidth();
        }

        if (items != null) {
            int count = items.size();
            // Same fitting rule as onMeasure: with 300 px free, a 48 px overflow and three 100 px
            // items, all three fit with 0 left; with a fourth item the third needs 148 px but only
            // 100 remain, so two are shown and the overflow takes 48 of the rest.
            for (int i = 0; i < count; ++i) {
                BarItem bar = items.get(i);
                // An item with wrapBefore ends the bar there, so it and every later item go to the
                // overflow popup.
                if (bar.wrapBefore) {
                    break;
                }
                View cl = getItemView(i);
                cl.setEnabled(BarItem.isItemVisible(bar));
                if (bar instanceof CheckableItem) {
                    ((CheckableItem) bar).updateCheckbox(cl);
                }
                
                boolean isLast = i == count - 1;
                int itemWidth = cl.getMeasuredWidth();
                int spaceNeeded = isLast ? itemWidth : itemWidth + overflowWidth;
                if (spaceNeeded > availableWidth) {
                    break;
                }
                availableWidth -= itemWidth;
                ViewGroup.LayoutParams params = cl.getLayoutParams();
                if (detachedViews.remove(cl)) {
                    attachViewToParent(cl, -1, params);
                } else {
                    addViewInLayout(cl, -1, params, true);
                }
                ++visibleCount;
            }
            // number of laid out buttons, including the overflow button if shown
            int shownCount = visibleCount;
            if (shownCount < count) {
                ViewGroup.LayoutParams params = overflowButton.getLayoutParams();
                if (detachedViews.remove(overflowButton)) {
                    attachViewToParent(overflowButton, -1, params);
                } else {
                    addViewInLayout(overflowButton, -1, params, true);
                }
                availableWidth -= overflowWidth;
                ++shownCount;
            }
            // Leftover width is spread evenly over all shown buttons only when useRemainingWidth
            // is set and compact mode is off; for example, 52 px over three buttons widens each
            // slot by about 17.3 px.
            int extraWidth = (!useRemainingWidth || compactMode) ? 0 : availableWidth;
            float spacing = extraWidth > 0 ? extraWidth / (float) shownCount : 0;
            float endX = right;

            // Buttons are laid out right to left; the slot at index visibleCount is the overflow
            // button, which therefore ends up rightmost.
            while (--shownCount >= 0) {
                View cl = (shownCount == visibleCount ? overflowButton : itemViews[shownCount]);
                int width = cl.getMeasuredWidth();
                int startX;
                if (useRemainingWidth) {
                    endX -= width + spacing;
                    startX = (int) (endX + 0.5f);
                } else {
                    startX = right - width;
                }
                if (cl instanceof RelativeLayout) {
                    // RelativeLayout buttons are remeasured so their contents fill the widened
                    // slot, or take their natural width when there is no spacing.
                    cl.measure(spacing > 0 ? MeasureSpec.makeMeasureSpec(right - startX, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
                }
                cl.layout(startX, top, right, bottom);
                // After the loop, right is the left edge of the leftmost button, which bounds the
                // custom view.
                right = startX;
            }
        }

        if (hasCustomView) {
            if (customView instanceof RelativeLayout) {
                customView.measure(MeasureSpec.makeMeasureSpec(customView.getMeasuredWidth(),
                        MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            }
            // The custom view fills the space between the start view and the buttons, aligned by
            // its gravity.
            layoutChildAligned(customView, contentLeft, top, right, bottom);
            right = startViewRight;
        } else if (startView == null || this instanceof CommandModePopup) {
            right = startViewRight;
        }
        if (startView != null) {
           layoutChildAligned(startView, left, top, right, bottom);
        }

        // Anything still in the list was not placed in this pass, for example a replaced custom
        // view, and is removed from the bar.
        for (View v : detachedViews) {
             removeDetachedView(v, false);
        }
        detachedViews.clear();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // A zero height, for example from an unspecified spec, falls back to the toolbar popup
        // height.
        int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        int availableWidth = width;
        if (height == 0) {
            height = getResources().getDimensionPixelSize(R.dimen.toolbar_popup_height);
        }

        if (startView != null) {
            availableWidth -= measureChildWithRatio(startView, width, titleMaxWidthRatio,
                heightSpec);
        }
        boolean hasCustomView = customView != null && customView.getVisibility() != View.GONE;
        if (hasCustomView) {
            // The custom view's ratio applies to the width left after the start view, not the full
            // bar width.
            availableWidth -= measureChildWithRatio(customView, availableWidth, customMaxWidthRatio,
                heightSpec);
        }
        // Compact mode must be settled before the item loop, because getItemView picks compact or
        // normal layouts when it inflates.
        updateCompactMode(width, availableWidth);

        if (items != null) {
            int count = items.size();
            int i = 0;
            while (i < count) {
                BarItem bar = items.get(i);
                if (bar.wrapBefore) {
                    break;
                }
                View cl = getItemView(i);
                boolean isLast = i == count - 1;
                // Measuring also inflates and caches any item view not created yet.
                measureChild(cl, availableWidth, heightSpec);
                int itemWidth = cl.getMeasuredWidth();
                int spaceNeeded = isLast ? itemWidth : itemWidth + overflowWidth;
                if (spaceNeeded > availableWidth) {
                    break;
                }
                availableWidth -= itemWidth;
                ++i;
            }
            if (i < count) {
                availableWidth -= overflowWidth;
            }
        }
        ViewGroup.LayoutParams params = getParentView().getLayoutParams();
        // When the parent wraps its content, the bar reports only the width it used; otherwise it
        // takes the full width.
        setMeasuredDimension(params.width == ViewGroup.LayoutParams.WRAP_CONTENT
            ? width - availableWidth : width, height);
    }

    public View setCustomViewLayout(int resId) {
        // A resource ID of 0 clears the custom view.
        View cv = resId == 0 ? null : activity.getLayoutInflater().inflate(resId, this, false);
        setCustomView(cv);
        return customView;
    }

    public void setHeight(int v) {
        getLayoutParams().height = v;
    }

    public void setCustomView(View v) {
        if (customView != null) {
            removeView(customView);
        }
        customView = v;
        if (v != null) {
            addView(customView);
        }
        requestLayout();
    }

    public void setItems(ItemList newItems) {
        if (newItems == null) {
            if (items == null) {
                return;
            }
            items = null;
            itemViews = null;
        } else {
            // Uses BarItem.equals element by element, so an equal list keeps the current views and
            // layout.
            if (newItems.equals(items)) {
                return;
            }
            // The bar keeps its own shallow copy, so later adds or removals on the caller's list
            // do not affect it; the views are rebuilt on the next measure.
            items = (ItemList) newItems.clone();
            itemViews = new View[items.size()];
        }
        visibleCount = 0;
        requestLayout();
    }

    public void setItemLayoutMode(int value) {
        layoutMode = value;
    }

    public void setLayoutMode(int value, int widthLimit) {
        layoutMode = value;
        this.widthLimit = widthLimit;
    }

    public void setUseRemainingWidth(boolean value) {
        useRemainingWidth = value;
    }

    public void setMaxWidthForCustomView(float ratio) {
        customMaxWidthRatio = ratio;
    }

    public void setMaxWidthForTitle(float ratio) {
        titleMaxWidthRatio = ratio;
    }

    class ItemClickHandler implements MenuPopup.MenuListener {

        /**
         * Records the popup so that setCheckedItem and later clicks are routed through it.
         */
        void onPopupCreated(MenuPopup popup) {
            ActionItemBar.this.popup = popup;
        }

        @Override
        public void onItemSelected(BarItem item) {
            listener.onItemSelected(item);
        }

        @Override
        public void onItemAction(BarItem item, View itemView, View popupView) {
            // A submenu replaces any open popup with a new one anchored at the clicked view, which
            // stays selected until onDismiss clears it.
            if (item instanceof SubmenuItem) {
                if (popup != null) {
                    popup.dismiss();
                }
                ItemList submenu = ((SubmenuItem) item).getSubmenu();
                if (submenu != null) {
                    showPopupMenu(submenu, popupView);
                    popupView.setSelected(true);
                }
                return;
            }

            boolean dismiss = true;
            if (item instanceof CheckableItem) {
                CheckableItem checkable = (CheckableItem) item;
                // Outside a popup, the click toggles the check box here before the listener is
                // notified.
                if (popup == null) {
                    // outside a popup, toggle the check box here before notifying the listener
                    checkable.checked = !checkable.checked;
                    checkable.updateCheckbox(itemView);
                    checkable.onCheckedChanged(checkable.checked);
                }
                // dismissOnClick decides whether the popup closes after a checkable item is
                // chosen; other items always close it.
                dismiss = checkable.dismissOnClick;
            }
            if (dismiss && popup != null) {
                popup.dismiss();
            }
            // A RunnableItem runs itself instead of being reported to the listener through
            // onItemChosen.
            if (item instanceof RunnableItem) {
                ((RunnableItem) item).run();
            } else {
                listener.onItemChosen(item);
            }
        }

        @Override
        public void onDismiss() {
            if (popup != null) {
                // Clears the selected state set on the anchor when a submenu was opened, then
                // forgets the popup.
                popup.getAnchorView().setSelected(false);
            }
            popup = null;
        }
    }
}
