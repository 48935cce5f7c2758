/*
 * Preference row that acts as a folder: it holds child items, stores no value of its own and is
 * selectable.
 */
package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import app.cert.ListItem;


import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Iterator;

public abstract
class PrefGroup extends PrefItem implements PrefHost {
	/**
	 * Raw list of the PrefItem entries added through addItem.
	 */
	private final ArrayList children = new ArrayList();

	public PrefGroup(PrefFragment screen) {
		super(screen);
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) { }

	@Override
	public void addItem(PrefItem entry) { children.add(entry); }

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new PrefItemHolder(parent, screen);
	}

	@Override
	public int getViewType() { return R.layout.preferences_group; }

	@Override
	public byte getTypeCode() { return 6; }

	@Override
	public boolean isSelectable() { return true; }

	@Override
	public final Iterator iterateChildren() {
		// Children are built lazily on the first iteration. If populate adds none, it runs again
		// on every later call.
		if(children.isEmpty()) populate(screen);
		return children.iterator();
	}

	protected abstract void populate(PrefFragment screen);
}
