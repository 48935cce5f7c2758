/*
 * Drop-down menu of BarItems built on ListPopup, with each item kind drawn from its own layout. A
 * click first reports onItemSelected. It then replaces this menu with a submenu, toggles a
 * checkable item, runs a runnable item or hands the item to onItemAction. Finally the menu
 * dismisses unless a checkable item asks to stay open. The listener also serves as the dismiss
 * listener and is passed on to every submenu.
 */
package app.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.actionbar.ActionItemBar.BarItem;
import app.actionbar.ActionItemBar.CheckableItem;
import app.actionbar.ActionItemBar.ItemClickHandler;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.ActionItemBar.SpacerItem;
import app.actionbar.ActionItemBar.SubmenuItem;

import java.util.List;

public class MenuPopup extends ListPopup {
	private final MenuListener listener;

	private static class MenuAdapter extends BaseAdapter {
		final List items;
		private final View anchor;

		/**
		 * The anchor is stored so that submenus and onItemAction can reuse the view this menu was
		 * opened from.
		 */
		MenuAdapter(List items, View anchor) {
			this.items = items;
			this.anchor = anchor;
		}

		static View getAnchor(MenuAdapter adapter) {
			return adapter.anchor;
		}

		private void bindView(View view, BarItem item) {
			TextView text = (TextView) view.findViewById(R.id.aib_menuitem_text);
			// titleRes is used only when title is null and titleRes is non-zero, and a subtitle
			// goes on a second line of the same text view.
			if (item.title == null && item.titleRes != 0)
				text.setText(item.titleRes);
			else
				text.setText(item.title);
			if (item.subtitle != null)
				text.append("\n" + item.subtitle);
			ImageView icon = (ImageView) view.findViewById(R.id.aib_menuitem_icon);
			// A drawable icon wins over an icon resource, and with neither the icon view is
			// removed from layout.
			if (item.icon != null) {
				icon.setImageDrawable(item.icon);
				icon.setVisibility(View.VISIBLE);
			} else if (item.iconRes != 0) {
				icon.setImageResource(item.iconRes);
				icon.setVisibility(View.VISIBLE);
			} else
				icon.setVisibility(View.GONE);

			boolean isSpacer = item instanceof SpacerItem;
			if (item instanceof CheckableItem) {
				CheckableItem checkable = (CheckableItem) item;
				View checkbox = view.findViewById(R.id.aib_menuitem_checkbox);
				((Checkable) checkbox).setChecked(checkable.checked);
			} else if (isSpacer) {
				SpacerItem spacer = (SpacerItem) item;
				int color = spacer.spacing;
				// A spacer colour of 0 restores the default colours saved in the tag at inflation,
				// so a recycled spacer view drops another spacer's colour.
				if (color == 0)
					text.setTextColor((ColorStateList) text.getTag());
				else
					text.setTextColor(color);
			}

			// Items whose isVisible is false stay listed but are disabled, and their icon is half
			// transparent unless they are spacers.
			boolean enabled = item.isVisible();
			view.setEnabled(enabled);
			if (!isSpacer)
				icon.setAlpha(enabled ? 1f : 0.5f);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public BarItem getItem(int position) {
			return (BarItem) items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			BarItem item = getItem(position);
			if (item instanceof SubmenuItem) return 1;
			if (item instanceof CheckableItem)
				return ((CheckableItem) item).expanded ? 2 : 3;
			if (item instanceof SpacerItem) return 4;
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BarItem item = getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				if (item instanceof CheckableItem)
					convertView = inflater.inflate(
							((CheckableItem) item).expanded ? R.layout.aib_menuitem_checkbox_expanded : R.layout.aib_menuitem_checkbox,
							parent, false);
				else if (item instanceof SubmenuItem)
					convertView = inflater.inflate(R.layout.aib_menuitem_submenu, parent, false);
				else if (item instanceof SpacerItem) {
					convertView = inflater.inflate(R.layout.aib_menuitem_spacer, parent, false);
					TextView text = (TextView) convertView.findViewById(R.id.aib_menuitem_text);
					text.setTag(text.getTextColors());
				} else
					convertView = inflater.inflate(R.layout.aib_menuitem, parent, false);
			}
			bindView(convertView, item);
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isVisible();
		}
	}

	public interface MenuListener extends PopupWindow.OnDismissListener {
		// Called before an item click is handled.
		void onItemSelected(BarItem item);
		void onItemAction(BarItem item, View view, View anchor);
	}

	private void handleItemClick(AdapterView parent, View view, int position, long id) {
		MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
		BarItem item = adapter.getItem(position);

		if (listener != null)
			listener.onItemSelected(item);

		// This menu closes before the submenu opens, and a null submenu just closes it. The
		// submenu keeps the same listener, anchor view and fixed anchor point.
		if (item instanceof SubmenuItem) {
			dismiss();
			ItemList submenu = ((SubmenuItem) item).getSubmenu();
			if (submenu != null) {
				MenuPopup popup = new MenuPopup(context, submenu, listener, MenuAdapter.getAnchor(adapter));
				if (anchored)
					popup.setAnchorPosition(anchorX, anchorY, gravity);
				popup.show();
				if (listener instanceof ItemClickHandler)
					((ItemClickHandler) listener).onPopupCreated(popup);
			}
			return;
		}

		boolean dismissOnClick;
		if (item instanceof CheckableItem) {
			CheckableItem checkable = (CheckableItem) item;
			// The state is flipped before the checkbox view and onCheckedChanged are updated, so
			// both see the new value.
			checkable.checked = !checkable.checked;
			checkable.updateCheckbox(view);
			checkable.onCheckedChanged(checkable.checked);
			dismissOnClick = checkable.dismissOnClick;
		} else
			dismissOnClick = true;

		// A RunnableItem runs itself and is never passed to onItemAction.
		if (item instanceof RunnableItem)
			((RunnableItem) item).run();
		else if (listener != null)
			listener.onItemAction(item, view, MenuAdapter.getAnchor(adapter));

		if (dismissOnClick)
			dismiss();
	}

	private boolean handleKey(View view, int keyCode, KeyEvent event) {
		// Releasing the menu key closes the menu and consumes the event, and other keys fall
		// through to the list.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
			return true;
		}
		return false;
	}

	private boolean handleItemLongClick(AdapterView parent, View view, int position, long id) {
		MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
		BarItem item = adapter.getItem(position);
		// Only when a listener is set does a long click on a RunnableItem call cancel, close the
		// menu and consume the event. Otherwise the long click is left unhandled.
		if (listener != null && item instanceof RunnableItem) {
			((RunnableItem) item).cancel();
			dismiss();
			return true;
		}
		return false;
	}

	public MenuPopup(Context context, List items, MenuListener listener, View anchor) {
		super(context);
		this.listener = listener;
		setOnDismissListener(listener);

		// The width is capped at two thirds of the screen width, which is 720 px on a 1080 px wide
		// display.
		setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
		setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		// The anchor must be set before setItems, because setItems reads it into the new adapter.
		setAnchorView(anchor);
		setItems(items);
	}

	@Override
	public void show() {
		// Listeners are attached after super.show because that call creates the ListView the first
		// time.
		super.show();

		// Attach event listeners
		AdapterView.OnItemClickListener onClick = this::handleItemClick;
		ListView listView = getListView();
		listView.setOnItemClickListener(onClick);
		listView.setOnKeyListener(this::handleKey);
		listView.setOnItemLongClickListener(this::handleItemLongClick);
	}

	// Updates the "checked" status of one of this list's items.
	public boolean setItemChecked(CheckableItem item, boolean checked) {
		// Returns false when the item is not in this menu, and refreshes the list only when the
		// state actually changes.
		MenuAdapter adapter = (MenuAdapter) this.adapter;
		if (!adapter.items.contains(item))
			return false;
		if (item.checked != checked) {
			item.checked = checked;
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	public void setItems(List items) {
		setAdapter(new MenuAdapter(items, getAnchorView()));
	}
}
