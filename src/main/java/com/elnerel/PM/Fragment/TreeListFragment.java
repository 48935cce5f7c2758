/*
 * Shows a tree as one flat list. Each node is followed by the rows of its expanded descendants,
 * and every row carries the parent and indentLevel it was given when it was inserted. Expanding a
 * node inserts its children right after it and marks it checked through setChecked2; collapsing
 * removes its descendants recursively and unchecks it, so a node's checked state means expanded.
 * EntryAdapter binds rows from entries through view holders that each item creates; the expander
 * view opens or closes one level on click and a whole subtree on long click. A long press or a
 * ticked toggle box opens a ContextPopup of the entry's commands. That popup is held in
 * pendingUndo and shown as the row's checked box.
 */
package com.elnerel.PM.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import app.cert.ListItem;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TreeListFragment<LE extends ListItem> extends ListFragment implements ListChangeListener {
	public class EntryList extends ArrayList<LE> {}
	/**
	 * The adapter reads this list directly, so every change must be followed by notifyDataChanged.
	 */
	public final List<LE> entries = new EntryList();
	protected ProfiMailApp app;
	protected ListView listView;

	/**
	 * At most one popup is open at a time; onCommandClosed resets this to null.
	 */
	protected ContextPopup pendingUndo;

	public TreeListFragment() {}

	static protected void bindChecked(final ListItem.ViewHolder h, boolean checked) {
		h.itemView.setActivated(checked);
		if (h.itemView instanceof Checkable)
			((Checkable) h.itemView).setChecked(checked);
	}

	/**
	 * Only rows currently on screen are updated; other rows pick up new data when they are next
	 * bound.
	 */
	public void runAction(Object ref) {
		ListItem.ViewHolder vh = findViewHolder(ref);
		if (vh != null) vh.updateInfo();
	}

	/**
	 * Id 15 behaves like runAction; ids 16 to 18 call a single view-holder update, and any other
	 * id does nothing.
	 */
	public void runMenuAction(Object ref, int id) {
		if (id == 15) {
			runAction(ref);
			return;
		}

		ListItem.ViewHolder vh = findViewHolder(ref);
		if (vh == null) return;
		if (id == 16)
			vh.updateProgressIcon();
		else if (id == 17)
			vh.updateSubtitle();
		else if (id == 18) vh.refreshProgress();
	}

	public void rebindEntry(Object ref) {
		ListItem.ViewHolder vh = findViewHolder(ref);
		if (vh != null) {
			vh.bind(vh.item);
			updateCheckState(vh);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		entries.clear();
	}

	protected void updateCheckState(ListItem.ViewHolder h) {
		// A box is checked only on the row whose entry owns the open popup.
		boolean checked = pendingUndo != null && h.item == pendingUndo.entry;
		final CheckBox cb = h.toggleBox;
		if (cb != null && cb.isChecked() != checked) {
			// The listener is removed while the box is set from code, so that change does not
			// reach onCheckToggled and open or close a popup.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(checked);
			cb.setOnCheckedChangeListener(checkListener);
		}
	}

	protected void onEntryClick(final LE entry, final View view) {
		entry.onAttached(view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, listView is null, and the methods that touch it check for that first.
		setListAdapter(null);
		listView = null;
	}

	protected void onEntryTap(LE me, View view) {
		activateEntry(me, view);
	}

	public void removeEntry(LE e) {
		// Collapsing first removes the entry's descendants as well as the entry.
		if (e instanceof TreeNode.CheckableTreeNode)
			collapseFolder((TreeNode.CheckableTreeNode) e);
		e.onDetached();
		if (pendingUndo != null && e == pendingUndo.entry)
			pendingUndo.hidePopup();
		entries.remove(e);
		notifyDataChanged();
	}

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton cb, boolean check) {
				final ListItem.ViewHolder h = (ListItem.ViewHolder) cb.getTag();
				onCheckToggled((LE) h.item, cb, check);
			}
		};

	protected void onCheckToggled(final LE entry, final View view, boolean check) {
		// Ticking the popup's own entry again does nothing; unticking it closes the popup.
		if (pendingUndo != null && entry == pendingUndo.entry) {
			if (!check) pendingUndo.hidePopup();
			return;
		}

		activateEntry(entry, view);
	}

	// Collapses and re-expands an expanded node to reload its children; a collapsed node is only redrawn
	public void toggleExpand(TreeNode.CheckableTreeNode node) {
		if (!node.getChecked()) {
			refreshEntry((LE) node);
			return;
		}
		// Example: a node at 3 that regains 4 children gives n=4, so the list scrolls toward row 8
		// while keeping row 3 on screen.
		int ofs = entries.indexOf(node);
		collapseFolder(node);
		int size = entries.size();
		expandFolder(node);
		int n = entries.size() - size;
		notifyDataChanged();
		if (listView != null)
			listView.smoothScrollToPosition(ofs + n + 1, ofs);
	}

	// Click on expander
	protected void toggleFolder(final TreeNode.CheckableTreeNode node) {
		if (!node.getChecked()) {
			int ofs = entries.indexOf(node);
			int size = entries.size();
			expandFolder(node);
			int n = entries.size() - size;
			notifyDataChanged();
			listView.smoothScrollToPosition(ofs + n + 1, ofs);
		} else {
			collapseFolder(node);
			notifyDataChanged();
		}
	}

	// Collapses expanded direct children of the node; returns true if any was collapsed
	private boolean expandChildren(TreeNode.CheckableTreeNode node) {
		int ofs = entries.indexOf(node);
		boolean collapsed = false;
		// Collapsing a child removes its rows, so the next row read is its sibling; the loop ends
		// at the first row whose parent is not the node.
		for (int i=ofs + 1; i < entries.size(); i++) {
			ListItem e = entries.get(i);
			if (e.parent != node) break;
			if (e instanceof TreeNode.CheckableTreeNode) {
				TreeNode.CheckableTreeNode en = (TreeNode.CheckableTreeNode) e;
				if (en.getChecked()) {
					collapseFolder(en);
					collapsed = true;
				}
			}
		}
		return collapsed;
	}

	protected void expandSubtree(final TreeNode.CheckableTreeNode f) {
		// Pressing an expanded node with expanded children collapses those children; otherwise the
		// node and every checkable descendant are expanded.
		if (f.getChecked() && expandChildren(f)) {
			notifyDataChanged();
			return;
		}

		int ofs = entries.indexOf(f);
		int size = entries.size();
		expandFolder(f);
		// Each expansion inserts children just ahead of i, so the loop reaches them next and opens
		// the subtree depth-first; it stops at the first row outside the subtree.
		for (int i=ofs+1; i<entries.size(); i++) {
			ListItem e = entries.get(i);
			if (!e.hasAncestor(f)) break;
			if (e instanceof TreeNode.CheckableTreeNode)
				expandFolder((TreeNode.CheckableTreeNode) e);
		}
		int n = entries.size() - size;
		notifyDataChanged();
		if (listView != null)
			listView.smoothScrollToPosition(ofs + n + 1, ofs);
	}

	private final ItemClickListener clickListener = new ItemClickListener();
	private class ItemClickListener implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View view) {
			ListItem.ViewHolder h = (ListItem.ViewHolder) view.getTag();
			toggleFolder((TreeNode.CheckableTreeNode) h.item);
		}

		@Override
		public boolean onLongClick(View view) {
			ListItem.ViewHolder h = (ListItem.ViewHolder) view.getTag();
			expandSubtree((TreeNode.CheckableTreeNode) h.item);
			// A synthetic cancel clears the row's pressed and long-press state after the subtree
			// changes under the finger.
			MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			listView.onTouchEvent(e);
			e.recycle(); // Clear the pressed/long-press states
			// Returning true consumes the long click, so no click follows it.
			return true;
		}
	}

	protected class ContextPopup extends ActionItemBar.ItemListenerAdapter {
		final LE entry;
		private final CommandModePopup popup;

		ContextPopup(ActionItemBar.ItemList items, LE me, CharSequence t) {
			entry = me;
			popup = createPopup(this);
			popup.setItems(items);
			final View lv = popup.setCustomViewLayout(R.layout.entry_action_title);
			((TextView) lv.findViewById(R.id.title)).setText(t);
		}

		@Override
		public void onCommandClosed() {
			// The row is redrawn so its box is unticked once the popup has gone.
			pendingUndo = null;
			refreshRow(entry);
		}

		void hidePopup() {
			popup.dismiss2();
		}

		public void updateItem(final ActionItemBar.CheckableItem item, boolean check) {
			popup.setCheckedItem(item, check);
		}
	}

	public class EntryAdapter extends BaseAdapter {
		protected EntryAdapter() {}

		@Override
		public LE getItem(int position) {
			// Out-of-range positions give null instead of throwing.
			return position >= 0 && position < entries.size() ? entries.get(position) : null;
		}

		protected View createView(final LE entry, ViewGroup parent) {
			// Rows are inflated without a parent, and each view's tag holds its holder for later
			// lookups.
			ViewGroup gv = (ViewGroup) getInflater().inflate(entry.getViewType(), null);
			ListItem.ViewHolder h = entry.createViewHolder(gv);
			gv.setTag(h);
			final CheckBox toggle = h.toggleBox;
			if (toggle != null) {
				toggle.setTag(h);
				toggle.setOnCheckedChangeListener(checkListener);
			}
			if (h instanceof TreeNode.TreeNodeHolder) {
				TreeNode.TreeNodeHolder hf = (TreeNode.TreeNodeHolder) h;
				final View tv = hf.toggleView;
				if (tv != null) {
					tv.setTag(h);
					tv.setOnClickListener(clickListener);
					tv.setOnLongClickListener(clickListener);
				}
			}
			return gv;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public long getItemId(int i) {
			// Ids are positions, so they change when entries are inserted or removed.
			return i;
		}

		@Override
		public int getItemViewType(int pos) {
			ListItem e = getItem(pos);
			// getItemTypeCount must be larger than every type code returned here.
			return e != null ? e.getTypeCode() : -1;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			LE entry = getItem(pos);
			// Recycled views are reused as they are and rebound on every call.
			if (cv == null)
				cv = createView(entry, parent);
			ListItem.ViewHolder h = (ListItem.ViewHolder) cv.getTag();
			h.bind(entry);
			updateCheckState(h);
			return cv;
		}

		@Override
		public int getViewTypeCount() {
			return getItemTypeCount();
		}
	}

	abstract protected int getItemTypeCount();

	/**
	 * ListView.CHOICE_MODE_* applied when the view is created; by default the layout's own.
	 */
	protected int getChoiceMode() {
		// By default this reads the mode back from listView, so it must run after listView is
		// assigned.
		return listView.getChoiceMode();
	}
	public LayoutInflater getInflater() {
		return getActivity().getLayoutInflater();
	}
	protected final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> aView, View view, int position, long id) {
			// A long press opens the entry's popup through onEntryTap and consumes the event.
			LE e = getAdapter().getItem(position);
			if (e != null) onEntryTap(e, view);
			return true;
		}
	};
	public final void refreshEntry(LE e) {
		refreshRow(e);
	}

	public void cancelPendingUndo() {
		if (pendingUndo != null)
			pendingUndo.hidePopup();
	}

	public void collapseFolder(final TreeNode.CheckableTreeNode f) {
		if (f.getChecked()) {
			f.setChecked2(false);
			int i = entries.indexOf(f);
			// Example: with f at indent 0, rows are checked until one at indent 0 or less appears.
			// Child rows are removed after their own subtree, and rows with another parent are
			// stepped over.
			while (i < entries.size() - 1) {
				ListItem e = entries.get(i + 1);
				if (e.indentLevel <= f.indentLevel) break;
				if (e.parent == f) {
					if (e instanceof TreeNode.CheckableTreeNode)
						collapseFolder((TreeNode.CheckableTreeNode) e);
					e.onDetached();
					if (pendingUndo != null && e == pendingUndo.entry)
						pendingUndo.hidePopup();
					entries.remove(i + 1);
				} else i++;
			}
		}
	}

	protected EntryAdapter createAdapter() {
		return new EntryAdapter();
	}

	protected CommandModePopup createPopup(CommandModePopup.CommandListener l) {
		return new CommandModePopup(getActivity(), null, l);
	}

	public void expandFolder(TreeNode.CheckableTreeNode f) {
		// Only collapsed, selectable nodes expand. A null iterator adds no rows but still marks
		// the node expanded. Example: f at 4 with children A and B puts A at 5 and B at 6.
		if (!f.getChecked() && f.isSelectable()) {
			int idx = entries.indexOf(f);
			for (Iterator<LE> it = f.iterateChildren(); (it != null && it.hasNext());) {
				LE entry = it.next();
				entries.add(++idx, entry);
				entry.parent = f;
				entry.indentLevel = f.indentLevel + 1;
			}
			f.setChecked2(true);
		}
	}

	public void expandPath(TreeNode.CheckableTreeNode from, String[] path) {
		if (!from.getTitle().equals(path[0]))
			throw new IllegalStateException("1st entry must be root");
		int root = entries.indexOf(from);
		if (root == -1)
			throw new IllegalStateException("No entry");
		collapseFolder(from);
		// The search starts one row early, so the first title matches from itself at root.
		int i = root - 1;
		int indentLevel = from.indentLevel;
		TreeNode.CheckableTreeNode parent = from.parent;
		for (final String title : path) {
			ListItem e;
			for (;;) {
				if (++i >= entries.size()) {
					e = null;
					break;
				}
				e = entries.get(i);
				// A row shallower than the current level means the search has left the subtree, so
				// the path stops there.
				if (e.indentLevel < indentLevel) {
					e = null;
					break;
				}
				if (e.parent == parent && e.indentLevel == indentLevel
						&& e.getTitle().equals(title))
					break;
			}
			// A title that is missing, or that belongs to a non-checkable row, ends the expansion
			// at the last node found.
			if (!(e instanceof TreeNode.CheckableTreeNode)) break;
			parent = (TreeNode.CheckableTreeNode) e;
			expandFolder(parent);
			indentLevel++;
		}
	}

	public LE findEntry(Object ref) {
		int i = indexOfEntry(ref);
		return i != -1 ? entries.get(i) : null;
	}

	public int indexOfEntry(Object value) {
		int i = entries.size();
		// Values are compared by identity, searching from the end of the list.
		while (--i >= 0) { if (entries.get(i).getValue() == value) return i; }
		return -1;
	}

	protected void activateEntry(LE entry, View view) {
		showUndoPopup(entry, entry.getTitle());
	}

	protected void showUndoPopup(LE entry, CharSequence t) {
		final ActionItemBar.ItemList entryComands = entry.getFragmentInfo(this);
		// Entries without commands get no popup.
		if (entryComands == null || entryComands.isEmpty()) return;

		if (pendingUndo != null) pendingUndo.hidePopup();

		// Titles are ellipsized with a limit of 10 before being shown.
		if (t != null) t = AppUtils.ellipsize(t, 10);
		pendingUndo = new ContextPopup(entryComands, entry, t);

		refreshRow(entry);
	}

	/**
	 * These static params are shared by every instance; each onCreate sets their margins from a
	 * dimension resource.
	 */
	static public final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	static {
		contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ProfiMailApp) getActivity().getApplication();
		final int padding = app.getResources().getDimensionPixelOffset(R.dimen.fragment_left_padding);
		contentParams.topMargin = padding;
		contentParams.rightMargin = padding;
	}

	public ProfiMailApp getApp() {
		return app;
	}

	public EntryAdapter getAdapter() {
		// Throws if a subclass sets an adapter that is not an EntryAdapter.
		return (EntryAdapter) super.getListAdapter();
	}

	public void notifyDataChanged() {
		final BaseAdapter a = (BaseAdapter) getAdapter();
		if (a != null) a.notifyDataSetChanged();
	}

	@Override
	public void onItemChanged(int how, Object ref) {}

	@Override
	public void startActivity(Intent intent) {
		// Every activity start from this fragment passes its intent through prepareIntent first.
		ProfiMailApp.prepareIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int rc) {
		ProfiMailApp.prepareIntent(intent);
		super.startActivityForResult(intent, rc);
	}

	public void refreshRow(ListItem e) {
		if (listView != null) {
			// Only rows on screen are searched, and the first holder whose item matches is
			// rebound.
			for (int i = listView.getChildCount(); --i >= 0;) {
				View child = listView.getChildAt(i);
				final ListItem.ViewHolder h = (ListItem.ViewHolder) child.getTag();
				if (h != null && h.item == e) {
					h.bind(e);
					updateCheckState(h);
					return;
				}
			}
		}
	}

	protected ListItem.ViewHolder findViewHolder(Object ref) {
		if (listView != null)
			for (int i = listView.getChildCount(); --i >= 0;) {
				View child = listView.getChildAt(i);
				final ListItem.ViewHolder h = (ListItem.ViewHolder) child.getTag();
				if (h != null && h.item.getValue() == ref)
					return h;
			}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The event is posted before the fragment registers as a listener; onStop undoes this in
		// reverse order.
		app.postEvent(50, this);
		app.addListener(this);
	}

	@Override
	public void onStop() {
		app.removeListener(this);
		app.postEvent(51, this);
		super.onStop();
		// Any open popup is closed after the fragment stops.
		cancelPendingUndo();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listView != null) {
			// Marks the tapped row in the list's own choice state before the entry is handled.
			listView.setItemChecked(position, true);
			LE e = getAdapter().getItem(position);
			if (e != null) onEntryClick(e, v);
		}
	}

	@Override
	public void onViewCreated(View v, Bundle sis) {
		super.onViewCreated(v, sis);
		listView = getListView();
		listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		// listView must already be set here, because the default getChoiceMode reads it.
		listView.setChoiceMode(getChoiceMode());
		setListAdapter(createAdapter());
		listView.setOnItemLongClickListener(longClickListener);
	}
}
