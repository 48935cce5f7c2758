/*
 * Runs the two-step setup for a home-screen widget: a folder selector, then a settings dialog.
 * Both steps edit one WidgetSettings object owned by the activity and reached through
 * getActivity(), so each fragment must be hosted by WidgetSetup. onCreate loads or retains the
 * settings, sets a canceled result and, on first launch, shows the selector. The selector's accept
 * action opens the settings dialog, whose save action stores the settings, returns the widget id
 * with an OK result and starts WidgetService to refresh that widget. Cancelling either dialog
 * finishes the activity.
 */
package com.elnerel.PM.Widget;

import app.actionbar.ActionItemBar;
import app.util.AppUtils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.Fragment.BaseActivity;
import com.elnerel.PM.Fragment.CheckableFragment;
import com.elnerel.PM.Fragment.FragmentDialog;
import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.Preferences.TextPref;
import com.elnerel.PM.Preferences.ToggleGroupPref;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class WidgetSetup extends BaseActivity {
	/**
	 * Created in onCreate or taken back after a configuration change; both fragments read and
	 * change it in place.
	 */
	private WidgetSettings widgetConfig;

	// Keeps the settings across configuration changes.
	@Override public Object onRetainCustomNonConfigurationInstance() {
		return widgetConfig;
	}

	public static class FolderSelector extends CheckableFragment {
		/**
		 * Holds Folder2 objects. onAttach sets it to the same set object as widgetConfig.folders,
		 * so every add or remove here changes the settings directly.
		 */
		private Set selectedItems;
		/**
		 * Pops the selector and opens the settings dialog, keeping the folder choices made so far.
		 */
		private final ActionItemBar.BarItem selectAllAction = new ActionItemBar.RunnableItem(R.string.btn_accept, R.drawable.action_accept) {
			@Override
			public void run() {
				AppUtils.popFragment(FolderSelector.this);
				((WidgetSetup) FolderSelector.this.getActivity()).showConfigurator();
			}
		};

		public FolderSelector() {}

		private void updateActionState() {
			// The action's checked state is true only while at least one folder is selected.
			dialog.getItemBar().setItemChecked(selectAllAction, !selectedItems.isEmpty());
		}

		@Override
		protected boolean canSelectFolders() {
			return false;
		}

		@Override
		protected void showDialog() {
			super.showDialog();
			// Replaces the bar with just the accept action, then syncs its state so preselected
			// folders count at once.
			dialog.getItemBar().setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[]{selectAllAction}));
			updateActionState();
		}

		@Override
		public void onAccept() {
			super.onAccept();
			getActivity().finish();
		}

		@Override
		protected boolean isCoreItemChecked(Account ac) {
			// An account counts as checked if any selected folder belongs to it, compared by
			// identity; an empty set gives false.
			for (Object o : selectedItems) {
				Folder2 f1 = (Folder2) o;
				if (f1.getAccount() == ac) return true;
			}
			return false;
		}

		@Override
		protected boolean isItemChecked(Folder2 folder) {
			return selectedItems.contains(folder);
		}

		@Override
		protected void onCoreItemChecked(Account ac, boolean isChecked) {
			Folder.FolderItem fe = (Folder.FolderItem) findEntry(ac);

			// Checking an account expands its tree entry and selects the folder from
			// findConnectedChild. Unchecking collapses it and drops every selected folder of that
			// account.
			if (isChecked) {
				expandFolder(fe);
				Folder2 f2 = ac.findConnectedChild();
				selectedItems.add(f2);
			} else {
				collapseFolder(fe);
				// Matches are collected first and removed afterwards, because removing from the
				// set inside its own for-each loop would break the iteration.
				ArrayList<Folder2> removeList = new ArrayList<Folder2>();
				for (Object o : selectedItems) {
					Folder2 f = (Folder2) o;
					if (f.getAccount() == ac) removeList.add(f);
				}
				selectedItems.removeAll(removeList);
			}

			notifyDataChanged();
			updateActionState();
		}

		@Override
		protected void onItemChecked(Folder2 f, boolean isChecked) {
			if (isChecked) selectedItems.add(f);
			else selectedItems.remove(f);
			updateActionState();
			// Rebinds the account row so its check mark, derived by isCoreItemChecked, follows the
			// folder change.
			rebindEntry(f.getAccount());
		}

		@Override
		public void onCancel() {
			super.onCancel();
			getActivity().finish();
		}

		@Override
		public void onAttach(Activity act) {
			super.onAttach(act);
			// Runs before onCreate and showDialog, so selectedItems is linked before any check
			// callback can use it.
			WidgetSettings config = ((WidgetSetup) act).widgetConfig;
			selectedItems = config.folders;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Keeps the fragment across rotation; onAttach then links it again to the retained
			// settings.
			setRetainInstance(true);
		}

		/**
		 * Used by showFolderSelector; the empty public constructor exists for the framework to
		 * recreate the fragment.
		 */
		FolderSelector(ProfiMailApp app, String title, Collection<Account> accounts) {
			super(app, accounts, title, R.drawable.tree_account, R.string.widget_folder_selector_msg);
		}
	}

	public static final class ConfigFragment extends PrefFragment {
		/**
		 * Interval choices in minutes; the selected list index maps straight into this array, so
		 * entries and values share one order.
		 */
		private static final int[] intervalMinutes = new int[]{5, 10, 15, 30, 60, 3 * 60, 6 * 60, 12 * 60};
		private CheckBoxPref autoUpdateSwitch;

		private WidgetSettings configOf() {
			return ((WidgetSetup) getActivity()).widgetConfig;
		}

		@Override
		protected int getIconRes() {
			return R.drawable.widget;
		}

		@Override
		protected String getDialogTitle() {
			return app.getString(R.string.widget_config);
		}

		@Override
		protected void setupListView(FragmentDialog dlg) {
			super.setupListView(dlg);

			final WidgetSettings wc = configOf();
			int res;
			// The button reads "save" for settings that already exist and "add" for a new widget.
			if (wc.exists) res = R.string.save;
			else res = R.string.btn_add;
			dlg.getItemBar().setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[]{new ActionItemBar.RunnableItem(res, R.drawable.action_save) {
				@Override
				public void run() {
					AppUtils.popFragment(ConfigFragment.this);
					((WidgetSetup) ConfigFragment.this.getActivity()).saveWidget();
				}
			}}));
		}

		@Override
		public void loadItems() {
			final WidgetSettings wc = configOf();

			TextPref p = new TextPref(this) {
				@Override
				protected void onValueChanged(String newValue) {
					wc.name = newValue;
				}
			};
			p.setTitleRes(R.string.widget_folder_list);
			// Default name lists the selected folders.
			if (wc.name == null) {
				StringBuilder sb = new StringBuilder();
				for (Object o : wc.folders) {
					Folder2 f = (Folder2) o;
					if (sb.length() > 0) sb.append(", ");
					sb.append(f.isInbox() ? f.getAccount().getName() : f.getName());
				}
				wc.name = sb.toString();
			}
			p.setValue(wc.name);
			addItem(p);


			ListPref vm = new ListPref(this) {
				@Override
				protected void onSelectionChanged() {
					wc.setViewMode(selectedIndex);
				}
			};
			vm.setTitleRes(R.string.view_mode);
			// The second argument preselects the entry at the stored view-mode index.
			vm.setEntriesRes(new int[]{R.string.widget_view_simple, R.string.widget_view_details, R.string.widget_view_centered}, wc.getViewMode());
			addItem(vm);

			CheckBoxPref cp = new CheckBoxPref(this) {
				@Override
				protected void notifyChanged(boolean newValue) {
					wc.setLedDisabled(newValue);
				}
			};
			cp.setTitleRes(R.string.disable_update);
			cp.setChecked3(wc.isLedDisabled());

			// Disabled when the count is shown as text only, the same rule the group callbacks
			// apply later.
			if (wc.isShowCount() && wc.isTextOnly()) {
				cp.setEnabled2(false);
			}

			addItem(cp);
			// Kept in a field so the count group and the text-only checkbox can enable or disable
			// it.
			autoUpdateSwitch = cp;


			cp = new CheckBoxPref(this) {
				@Override
				protected void notifyChanged(boolean newValue) {
					wc.setSoundDisabled(newValue);
				}
			};
			cp.setTitleRes(R.string.disable_play_sound);
			cp.setChecked3(wc.isSoundDisabled());
			addItem(cp);

			cp = new CheckBoxPref(this) {
				@Override
				protected void notifyChanged(boolean newValue) {
					wc.setVibrateDisabled(newValue);
				}
			};
			cp.setTitleRes(R.string.disable_vibrate);
			cp.setChecked3(wc.isVibrateDisabled());
			addItem(cp);


			class ItemGroup extends ToggleGroupPref {
				private PrefItem intervalItem;

				ItemGroup(PrefFragment fragment) {
					super(fragment);
				}

				@Override
				protected void onCheckedChanged(boolean isChecked) {
					wc.setShowCount(isChecked);
					// Stays enabled unless the count is shown and text-only is also on.
					autoUpdateSwitch.setEnabled2(!isChecked || !wc.isTextOnly());
				}

				@Override
				protected void populate(PrefFragment f) {
					ListPref p = new ListPref(f) {
						@Override
						protected void onSelectionChanged() {
							wc.setUpdateInterval(intervalMinutes[selectedIndex]);
						}
					};
					p.setTitleRes(R.string.widget_update_interval).setSummaryRes(R.string.widget_update_interval_summ);
					CharSequence[] entries = new CharSequence[intervalMinutes.length];
					int ui = wc.getUpdateInterval();
					// Stays -1 when the stored interval matches no table entry, so no entry is
					// preselected.
					int uii = -1;
					Resources res = app.getResources();
					for (int i = 0; i < intervalMinutes.length; i++) {
						int min = intervalMinutes[i];
						if (min == ui) uii = i;
						String txt;
						// Values under an hour are shown in minutes; others in whole hours, e.g.
						// 720 / 60 = 12 through the plural resource.
						if (min < 60) txt = ConfigFragment.this.getString(R.string.widget_interval_min, min);
						else {
							int h = min / 60;
							txt = res.getQuantityString(R.plurals.widget_interval_hours, h, h);
						}
						entries[i] = txt;
					}
					p.setEntries(entries, uii);
					intervalItem = p;
					addItem(p);

					CheckBoxPref cp = new CheckBoxPref(f) {
						@Override
						protected void notifyChanged(boolean newValue) {
							wc.setTextOnly(newValue);
							// Text-only turns off both the interval choice and the update switch;
							// unchecking turns them back on.
							intervalItem.setEnabled2(!newValue);
							autoUpdateSwitch.setEnabled2(!newValue);
						}
					};
					cp.setTitleRes(R.string.widget_counter_text).setSummaryRes(R.string.widget_counter_text_summ);
					boolean to = wc.isTextOnly();
					cp.setChecked3(to);
					// Matches the initial enabled state to the stored text-only flag.
					if (to) intervalItem.setEnabled2(false);
					addItem(cp);
				}
			}

			ItemGroup grp = new ItemGroup(this);
			grp.setIconResId(R.drawable.widget_counter).setTitleRes(R.string.widget_show_count).setSummaryRes(R.string.widget_show_count_summ);
			grp.setChecked4(wc.isShowCount());
			addItem(grp);

		}

		@Override
		public void onAccept() {
			// Accepting this dialog shows the folder selector again.
			super.onAccept();
			((WidgetSetup) getActivity()).showFolderSelector();
		}

		@Override
		public void onCancel() {
			super.onCancel();
			getActivity().finish();
		}
	}

	private void showFolderSelector() {
		Collection<Account> acs = app.getAccounts(false);
		// With no accounts the activity ends with the canceled result already set in onCreate.
		if (acs.isEmpty()) {
			app.showToast("Can't add widget, no accounts are defined");
			finish();
			return;
		}
		FolderSelector sel = new FolderSelector(app, getString(R.string.widget_folders), acs);
		// The fragment is added by tag only, with no container view.
		getSupportFragmentManager().beginTransaction().add(sel, "Folder selector").commit();
	}

	private void showConfigurator() {
		ConfigFragment fr = new ConfigFragment();
		getSupportFragmentManager().beginTransaction().add(fr, "Configurator").commit();
	}

	private void saveWidget() {
		// The settings are stored before the OK result is set, so the widget service reads the
		// saved data.
		widgetConfig.saveToDatabase(app.getDatabase());

		Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
		setResult(RESULT_OK, resultValue);
		finish();

		// Asks WidgetService to refresh just this widget id through the "ids" extra.
		startService(new Intent(this, WidgetService.class).setAction("com.selrevan.update").putExtra("ids", new int[]{widgetConfig.widgetId}));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme(savedInstanceState, -1);

		// After a configuration change the retained settings are reused and the database is not
		// read again.
		widgetConfig = (WidgetSettings) getLastCustomNonConfigurationInstance();
		if (widgetConfig == null) {
			Intent intent = getIntent();
			int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			String action = intent.getAction();
			// The id is read only for the configure action; other launches keep
			// INVALID_APPWIDGET_ID.
			if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action)) {
				widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			widgetConfig = new WidgetSettings(widgetId);
			widgetConfig.loadFromDatabase(app);
		}

		// Result stays canceled until the widget is saved.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
		setResult(RESULT_CANCELED, resultValue);

		// Only a fresh launch opens the selector; after recreation the retained fragments come
		// back by themselves.
		if (savedInstanceState == null) showFolderSelector();
	}
}
