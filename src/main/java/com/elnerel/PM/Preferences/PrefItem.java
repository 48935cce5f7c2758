/*
 * Base for every preference row: it holds the title, summary, icon, key and enabled flag, set
 * through chaining setters, and appears in a tree list as a CheckableTreeNode. Subclasses persist
 * their value through saveValue and choose a holder. PrefItemHolder fills the row layout's widget
 * and content frames from the subclass's layout resources, drops any frame that has none, and dims
 * disabled rows. RL is the row container that draws side edges for indented rows.
 */
package com.elnerel.PM.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.Iterator;

public
abstract class PrefItem extends TreeNode.CheckableTreeNode {
	private int titleResId;
	private CharSequence title;
	protected CharSequence summary;
	protected int iconResId;
	protected Drawable icon;
	protected String key;

	private boolean enabled = true;

	protected final ProfiMailApp app;
	protected final PrefFragment screen;

	protected PrefItem(PrefFragment screen) {
		this.screen = screen;
		// The app context is taken from the screen once, so the screen must already be able to
		// supply it when an item is built.
		app = screen.getApp();
	}

	@Override
	public PrefItem asPrefItem() { return this; }

	public int getTitleResId() { return titleResId; }

	public boolean isEnabled2() { return enabled; }
	public void setEnabled2(boolean enabled) {
		this.enabled = enabled;
		// Rebinding makes the row's alpha show the new state at once.
		screen.rebindEntry(this);
	}

	public PrefItem setIconResId(int resId) {
		iconResId = resId;
		return this;
	}

	public PrefItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public PrefItem setSummaryRes(int resId) {
		summary = app.getText(resId);
		return this;
	}

	public PrefItem setSummary(CharSequence summary) {
		this.summary = summary;
		return this;
	}

	public PrefItem setTitleRes(int titleResId) {
		this.titleResId = titleResId;
		// The resource id is kept alongside the resolved text so that getTitleResId can still
		// return it.
		this.title = app.getText(titleResId);
		return this;
	}

	public PrefItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new PrefItemHolder(parent, screen);
	}

	@Override
	public byte getTypeCode() { return 0; }

	@Override
	public boolean isSelectable() { return false; }

	@Override
	public Iterator iterateChildren() { return null; }

	@Override
	public int getIconResId() {
		return iconResId;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	public String getKey() { return key; }

	@Override
	public int getViewType() { return R.layout.preferences_item; }

	public abstract void saveValue(SharedPreferences.Editor ed);

	protected static class PrefItemHolder extends TreeNode.TreeNodeHolder {
		private final PrefFragment screen;

		/**
		 * This is called from the constructor before subclass fields are set, so overrides must
		 * return a constant and not read their own fields; 0 means no content layout.
		 */
		protected int getContentLayoutRes() {
			return 0;
		}

		protected int getWidgetLayoutRes() {
			return 0;
		}

		protected PrefItemHolder(ViewGroup parent, PrefFragment screen) {
			super(parent);
			this.screen = screen;

			contentView = null;
			ViewGroup widgetFrame = (ViewGroup) parent.findViewById(android.R.id.widget_frame);
			LayoutInflater inf = LayoutInflater.from(parent.getContext());
			if(widgetFrame != null) {
				int layoutRes = getWidgetLayoutRes();
				// With no widget layout, the empty frame is removed from the row rather than left
				// in place.
				if(layoutRes != 0) inf.inflate(layoutRes, widgetFrame);
				else parent.removeView(widgetFrame);
			}

			ViewGroup contentFrame = (ViewGroup) parent.findViewById(android.R.id.content);
			if(contentFrame != null) {
				int layoutRes = getContentLayoutRes();
				if(layoutRes != 0) inf.inflate(layoutRes, contentFrame);
				else parent.removeView(contentFrame);
			}
		}

		@Override
		public void bind(ListItem i) { bind(((PrefItem) i)); }

		@Override
		public void setSubtitle2(CharSequence summary) {
			// The text passed in is ignored, and the row always shows the item's own summary.
			super.setSubtitle2(((PrefItem) item).summary);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode i) { bind(((PrefItem) i)); }

		public void bind(PrefItem item) {
			super.bindState(item);
			if(iconView != null) {
				final PrefItem pi = (PrefItem) this.item;
				boolean show = true;
				// A drawable takes priority over a resource id, and with neither one the icon view
				// is hidden.
				if(pi.icon != null) iconView.setImageDrawable(pi.icon);
				else if(pi.iconResId == 0) {
					show = false;
					iconView.setVisibility(View.GONE);
				}
				iconView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
			// Disabled rows are drawn at half opacity but stay in the list.
			itemView.setAlpha(((PrefItem) this.item).isEnabled2() ? 1f : 0.5f);
		}
	} // PrefItemHolder


	public static class RL extends RelativeLayout {
		private final int edgeWidth;
		private final Paint paint;

		public RL(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
			// In the layout editor no resources are read and nothing extra is drawn.
			if(!isInEditMode()) {
				edgeWidth = getResources().getDimensionPixelSize(R.dimen.pref_edge_width);
				paint = new Paint();
				paint.setColor(0xff004c66);
			} else {
				edgeWidth = 0;
				paint = null;
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if(!isInEditMode()) {
				PrefItemHolder holder = (PrefItemHolder) getTag();
				// nested items get side edges
				if(holder != null && ((PrefItem) holder.item).indentLevel > 0) {
					// A fixed height taller than a row is used; drawing is clipped to the view's
					// bounds.
					final int h = 1000;
					canvas.drawRect(0, 0, edgeWidth, h, paint);
					canvas.drawRect(getWidth() - edgeWidth, 0, getWidth(), h, paint);
				}
			}
			// The edges are drawn first, so child views paint over them.
			super.dispatchDraw(canvas);
		}
	} // RL
} // PrefItem
