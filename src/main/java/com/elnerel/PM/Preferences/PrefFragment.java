/*
 * Hosts a list of preference items inside a FragmentDialog rather than in the activity layout.
 * getInflater creates that dialog on first use, which the fragment framework triggers before the
 * view exists, so onViewCreated can set up the dialog's action bar and the list. onStart and
 * onStop show and hide the dialog, and onDestroyView dismisses it. Items come from loadItems in
 * onCreate. Both PrefDialog and activity results find their item again by its index in entries.
 */
package com.elnerel.PM.Preferences;

import app.util.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cert.ListItem;

import com.elnerel.PM.R;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.Fragment.FragmentDialog;
import com.elnerel.PM.Fragment.TreeListFragment;

public abstract class PrefFragment extends TreeListFragment<ListItem> implements PrefHost, FragmentDialog.DialogActionListener
{
	/**
	 * Created lazily by getInflater and cleared by dismissDialog and onDestroyView.
	 */
	protected FragmentDialog prefDialog;

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState)
	{
		return getInflater();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = new PrefListView(getContext());
		v.setId(android.R.id.list);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Hides the list and closes the hosting dialog together with the view; a later getInflater
		// builds a new dialog.
		if (prefDialog != null) {
			getListView().setVisibility(View.GONE);
			prefDialog.dismiss();
			prefDialog = null;
		}
	}

	@Override
	public void toggleFolder(TreeNode.CheckableTreeNode fld)
	{
		super.toggleFolder(fld);
	}

	@Override
	public void onItemChanged(int position, Object item)
	{
	}

	/**
	 * Inserts at index and refreshes the whole list; addItem appends through this method.
	 */
	public void insertItem(int index, PrefItem pref)
	{
		entries.add(index, pref);
		notifyDataChanged();
	}

	protected void createDialog()
	{
		prefDialog = new FragmentDialog(app, this, this);
	}

	public void dismissDialog()
	{
		if (prefDialog != null) {
			prefDialog.dismiss();
			prefDialog = null;
		}
	}

	protected int getIconRes()
	{
		return R.drawable.tick;
	}

	protected String getDialogTitle()
	{
		int id = getDialogTitleRes();
		// A title resource of 0 falls back to the generic settings title.
		if (id == 0) id = R.string.menu_settings;
		return getString(id);
	}

	protected int getDialogTitleRes()
	{
		return 0;
	}

	public int indexOfItem(PrefItem pref)
	{
		return indexOfEntry(pref);
	}

	public void notifyItemChanged(PrefItem pref)
	{
		refreshRow(pref);
	}
	
	/**
	 * Makes header rows and items that report themselves disabled unclickable.
	 */
	private class PrefAdapter extends EntryAdapter
	{
		@Override
		public PrefItem getItem(int position)
		{
			PrefItem item = (PrefItem) super.getItem(position);
			return item;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 11;
		}

		@Override
		public boolean isEnabled(int position)
		{
			PrefItem item = getItem(position);
			// Headers are never clickable, even when enabled.
			return item.isEnabled2() && !(item instanceof PrefHeader);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
	}


	@Override
	protected EntryAdapter createAdapter()
	{
		return new PrefAdapter();
	}

	@Override
	protected int getItemTypeCount()
	{
		return 11;
	}

	protected void setupListView(FragmentDialog dlg)
	{
		dlg.setupActionBar(dlg, getDialogTitle(), getIconRes(), true);

		ListView lv = listView;

		lv.setCacheColorHint(0x00000000);
		final Drawable draw = dlg.getItemBar().getIconDrawable();
		// the list's scroll offset drives the level of the action bar icon
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Converts the scroll offset into a drawable level at 3 per density-independent pixel:
			// at density 2 the scale is 1.5, so an offset of 100 pixels sets level 150.
			final float scale = 3f / getResources().getDisplayMetrics().density;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				PrefListView lv = (PrefListView) view;
				int level = (int) (lv.getScrollOffset() * scale);
				draw.setLevel(level);
			}
		});
	}

	@Override
	public void addItem(PrefItem pref)
	{
		insertItem(entries.size(), pref);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// When the dialog already exists, this fragment is handed to it to display.
		if (prefDialog != null) prefDialog.showFragment(this);
	}

	@Override
	public LayoutInflater getInflater()
	{
		// The first call creates the dialog, so the inflater always comes from it.
		if (prefDialog == null) createDialog();
		return prefDialog.getLayoutInflater();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
			// The request code is the index of the item that started the activity; results that
			// are not RESULT_OK, or whose code falls outside entries, are ignored.
			if (requestCode >= 0 && requestCode < entries.size()) {
				PrefItem pref = (PrefItem) entries.get(requestCode);
				if (pref instanceof RingtonePref) {
					((RingtonePref) pref).onRingtonePicked(data);
				}
			}
		}
	}

	@Override
	public void onAccept()
	{
		// Confirming the hosting dialog closes it; cancel and dismiss need no action.
		dismissDialog();
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onDismiss()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps entries and prefDialog across configuration changes, so
		// loadItems runs once per instance.
		setRetainInstance(true);
		loadItems();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (prefDialog != null) prefDialog.show();
	}

	public void showDialog(FragmentManager fm)
	{
		showDialogWithTag(fm, "PreferencesDialog");
	}

	@Override
	public void onStop()
	{
		if (prefDialog != null)
			prefDialog.hide();
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// prefDialog is non-null here because onGetLayoutInflater has already created it.
		setupListView(prefDialog);
	}

	protected abstract void loadItems();
	
	/**
	 * Adds the fragment without a container; its list is shown through the FragmentDialog instead.
	 */
	public void showDialogWithTag(FragmentManager fm, String tag)
	{
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(this, tag);
		ft.commit();
	}

	/**
	 * Dialog that edits one DialogPref: the item builds the content view, and on dismissal it
	 * receives that view and whether the positive button was pressed.
	 */
	public static class PrefDialog extends BaseDialogFragment
	{
		private View prefView;
		private boolean confirmed;

		/**
		 * The owning fragment and the item's index are kept as target and request code, and the
		 * title and icon go into arguments, so the item can be found again after the framework
		 * recreates the dialog through the empty constructor.
		 */
		PrefDialog(DialogPref pref, CharSequence title, int iconRes)
		{
			PrefFragment prefs = pref.getScreen();
			setTargetFragment(prefs, prefs.indexOfItem(pref));
			Bundle args = new Bundle(2);
			args.putCharSequence("title", title);
			args.putInt("icon", iconRes);
			setArguments(args);
		}

		public PrefDialog()
		{
		}

		@Override
		protected void initDialog(AlertDialog dlg)
		{
			final View v = getPref().createView(this);
			prefView = v;
			// A null view leaves the dialog without custom content.
			if (v != null) dlg.setView(v);
			
			final Bundle args = getArguments();
			
			dlg.setTitle(args.getCharSequence("title"));
			int iconRes = args.getInt("icon");
			if (iconRes != 0)
				dlg.setIcon(iconRes);

			setupDialogButtons(dlg);
		}

		@Override
		protected void onPositive(AlertDialog dlg)
		{
			// Only the positive button sets this; any other dismissal reports false.
			confirmed = true;
		}

		@Override
		public void onStart()
		{
			super.onStart();
			// Inline editors get the keyboard as soon as the dialog shows.
			if (getPref().isInlineEditor())
				showKeyboard();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);

			DialogPref p = getPref();
			if (p != null) p.onDialogClosed(prefView, confirmed);
		}

		DialogPref getPref()
		{
			PrefFragment prefs = (PrefFragment) getTargetFragment();
			int idx = getTargetRequestCode();
			// An index beyond the current entries means the item no longer exists, so null is
			// returned and onDismiss skips the callback.
			if (idx >= prefs.entries.size()) return null;
			return (DialogPref) ((ListItem) prefs.entries.get(idx)).getValue();
		}
	}

	private static class PrefListView extends ListView
	{
		private PrefListView(Context context)
		{
			super(context);
		}

		/**
		 * Exposes the protected computeVerticalScrollOffset to the scroll listener.
		 */
		int getScrollOffset()
		{
			return computeVerticalScrollOffset();
		}
	}
}
