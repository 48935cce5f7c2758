/*
 * Popup window that shows a list adapter and sizes itself by measuring the item views. It places
 * itself either beside an anchor view or at a fixed point. show must come after setAdapter. It
 * builds the ListView on first use, measures content against the visible display area, adds the
 * background padding, caps the size and then picks the position. Without setAnchorPosition the
 * popup is centred on the anchor and goes below or above it. With it, gravity bits choose which
 * edge lands on the given point.
 */
package app.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class ListPopup extends PopupWindow {
	protected Context context;
	private View anchorView;
	private int verticalOffset;
	int gravity;
	int anchorX, anchorY;
	/**
	 * Set only by setAnchorPosition. It selects fixed-point placement in show and is copied into
	 * submenus by MenuPopup.
	 */
	boolean anchored;
	/**
	 * A value of 0 leaves the popup width uncapped.
	 */
	private int maxWidth;
	/**
	 * A value of 0 means the width comes from measuring the items.
	 */
	private int contentWidth;
	/**
	 * When null, a plain ListView is used. Otherwise the class needs a public (Context,
	 * AttributeSet) constructor, or the first show throws IllegalStateException.
	 */
	private final Class listViewClass;
	private int backgroundResId = R.drawable.aib_menu_background;

	ListPopup(Context context) {
		this(context, null);
	}

	public ListPopup(Context context, Class listViewClass) {
		super(context, null, 0);
		this.context = context;
		this.listViewClass = listViewClass;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	protected ListAdapter adapter;
	protected ListView listView;

	/**
	 * Returns the widest item width and the height of the padded list, with a divider between
	 * items. A maxWidth of 0 gives an unspecified width spec. Example: list padding 8 top and 8
	 * bottom, three 48 px items and 1 px dividers give 16 + 48 + 48 + 1 + 48 + 1 = 162.
	 */
	private Pair measureContent(int maxWidth, int maxHeight) {
		if (listView == null) {
			if (listViewClass == null)
				listView = new ListView(context);
			else {
				try {
					listView = (ListView) listViewClass.getConstructor(new Class[] { Context.class, AttributeSet.class }).newInstance(context, null);
				}
				catch (Exception e) {
					throw new IllegalStateException();
				}
			}
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
			listView.setFocusable(true);
			listView.setFocusableInTouchMode(true);
			listView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			setContentView(listView);
		}

		ListAdapter adapter = this.adapter;
		int width = 0;
		int horizontalPadding = listView.getPaddingLeft() + listView.getPaddingRight();
		int listHeight = listView.getListPaddingTop() + listView.getListPaddingBottom();
		int dividerHeight = listView.getDivider() == null ? 0 : listView.getDividerHeight();
		int widthMeasureSpec = maxWidth == 0 ? 0 : View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);

		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) item.getLayoutParams();
			if (lp == null) {
				// set to default params for divider
				lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0);
				item.setLayoutParams(lp);
			}
			item.measure(
					ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontalPadding, lp.width),
					lp.height > 0
							? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
							: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			);

			width = Math.max(width, item.getMeasuredWidth());
			listHeight += item.getMeasuredHeight();
			if (i > 0)
				listHeight += dividerHeight;
			// Stops once the height reaches maxHeight, since show clips the height to the display
			// anyway, so a long list does not measure every row.
			if (listHeight >= maxHeight)
				break;
		}
		return new Pair<>(width, listHeight);
	}
	View getAnchorView() {
		return anchorView;
	}
	public ListView getListView() {
		return listView;
	}
	public PopupWindow getPopupWindow() {
		return this;
	}
	public void setAdapter(ListAdapter the_adapter) {
		adapter = the_adapter;
		if (listView != null)
			listView.setAdapter(adapter);
	}
	public void setAnchorView(View anchor) {
		anchorView = anchor;
	}
	public void setBackgroundResId(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}
	public void setContentWidth(int width) {
		this.contentWidth = width;
	}
	public void setAnchorPosition(int x, int y, int gravity) {
		this.anchorX = x;
		this.anchorY = y;
		this.gravity = gravity;
		this.anchored = true;
	}
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * Needs the ListView, so it works only after the first show.
	 */
	public void setItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		listView.setOnItemLongClickListener(listener);
	}
	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	public void show() {
		Resources resources = context.getResources();
		Drawable background = resources.getDrawable(backgroundResId);
		setBackgroundDrawable(background);

		Rect appRect;
		Rect anchorRect;
		int xOffset = 0;
		int yOffset = 0;
		if (anchorView != null) {
			appRect = new Rect();
			anchorView.getWindowVisibleDisplayFrame(appRect);
			int inputMethodMode = getInputMethodMode();
			// When the popup never needs the keyboard, the usable area extends to the bottom of
			// the screen instead of ending above the input method.
			if (inputMethodMode == PopupWindow.INPUT_METHOD_NOT_NEEDED)
				appRect.bottom = resources.getDisplayMetrics().heightPixels;
			appRect.top += verticalOffset;

			anchorRect = new Rect();
			anchorRect.set(0, 0, anchorView.getWidth(), anchorView.getHeight());
			int[] location = new int[2];
			anchorView.getLocationOnScreen(location);
			int[] location2 = new int[2];
			anchorView.getLocationInWindow(location2);
			// Position of the anchor's window on the screen
			xOffset = location[0] - location2[0];
			yOffset = location[1] - location2[1];
			// anchorRect is now in screen coordinates, the same frame as appRect.
			anchorRect.offset(location[0], location[1]);
		} else {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			appRect = new Rect(0, 0, display.getWidth(), display.getHeight());
			anchorRect = appRect;
		}

		int displayWidth = appRect.width();
		int displayHeight = appRect.height();
		int extraHeight = 0;
		int extraWidth = 0;
		if (background != null) {
			Rect mTempRect = new Rect();
			background.getPadding(mTempRect);
			extraHeight = mTempRect.top + mTempRect.bottom;
			extraWidth = mTempRect.left + mTempRect.right;
		}

		int measureWidth = contentWidth;
		// With no fixed content width, items are measured narrower than maxWidth by the background
		// padding so the padded popup still fits the cap. For example, maxWidth 720 with padding
		// 16 + 16 measures at 688.
		if (measureWidth == 0 && maxWidth > 0)
			measureWidth = maxWidth - extraWidth;
		Pair result = measureContent(measureWidth, displayHeight);
		int contentWidth = this.contentWidth == 0 ? (int) result.first : this.contentWidth;
		int contentHeight = (int) result.second;
		if (background != null) {
			contentWidth += extraWidth;
			contentHeight += extraHeight;
		}

		// The final size is clamped to the visible area and to maxWidth, so even a fixed content
		// width larger than the screen is cut down.
		int width = Math.min(displayWidth, contentWidth);
		if (maxWidth > 0)
			width = Math.min(width, maxWidth);
		int height = Math.min(displayHeight, contentHeight);
		int x, y;
		if (!anchored) {
			int anchorX = anchorRect.centerX();
			int anchorY = anchorRect.centerY();
			y = appRect.top;

			boolean slideBelow;
			x = anchorX - width / 2;
			// An anchor centre in the upper half of the area opens the list below it with a slide
			// animation, otherwise above it with a fade. For example, an area of 0..1000 with the
			// centre at 300 puts it below.
			if (anchorY - y < displayHeight / 2) {
				y = anchorRect.bottom;
				slideBelow = true;
			} else {
				y = anchorRect.top - height;
				slideBelow = false;
			}

			if (x < appRect.left) x = appRect.left;
			if (x + width > appRect.right) x = appRect.right - width;
			if (y < appRect.top) y = appRect.top;
			if (y + height > appRect.bottom) y = appRect.bottom - height;
			// The positions so far are screen coordinates. Subtracting the window origin turns
			// them into the parent window's frame, and clipping is turned off so the given
			// position is kept.
			if (xOffset != 0 || yOffset != 0) {
				setClippingEnabled(false);
				x -= xOffset;
				y -= yOffset;
			}
			setAnimationStyle(slideBelow ? R.style.aib_popup_slide : R.style.aib_popup_fade);
		} else {
			x = anchorX;
			// The low four bits place x and the next four place y. Bit 1 enables an adjustment,
			// then bit 2 puts the far edge on the point, bit 4 keeps the near edge there, and
			// neither centres. Example: gravity 0x33 shifts left by the width and up by the
			// height, ending above-left of the point.
			if ((gravity & 1) != 0) {
				if ((gravity & 2) != 0)
					x -= width;
				else if ((gravity & 4) == 0)
					x -= width / 2;
			}
			y = anchorY;
			int vert = gravity >> 4;
			if ((vert & 1) != 0) {
				if ((vert & 2) != 0)
					y -= height;
				else if ((vert & 4) == 0)
					y -= height / 2;
			}
		}

		setWidth(width);
		setHeight(height);
		// Without an anchor view, an Activity context's decor view serves as the parent for
		// showAtLocation.
		View parent = anchorView;
		if (parent == null && context instanceof Activity)
			parent = ((Activity) context).getWindow().getDecorView();
		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	}
}
