/*
 * Builds the top-level settings list and reacts when it closes. loadItems adds action rows that
 * open other screens, nested groups, list and checkbox preferences and a font-size slider, and
 * each checkbox copies its new value into the shared config object. Changes that need the UI
 * rebuilt set settingsChanged, and the data-location checkbox keeps its state in accountChanged.
 * onDismiss compares these and either asks the hosting activity for the data-switch dialog or
 * restarts it. AccountListPopup is a separate dialog for enabling and reordering accounts, and it
 * reloads the visible account list when it closes.
 */
package app.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.actions.AccountDetailsAction;
import app.cert.ListItem;
import app.util.AppUtils;
import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.DbObject;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Fragment.CertificateListFragment;
import com.elnerel.PM.Fragment.EditAccountFragment;
import com.elnerel.PM.Fragment.RulesEditorActivity;
import com.elnerel.PM.Fragment.SignaturesActivity;
import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.IntPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefGroup;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public class MainSettingsFragment extends BaseSettingsFragment {
    /**
     * Despite the name, holds the current value of the data-on-SD-card checkbox, seeded from the
     * config in loadItems.
     */
    boolean accountChanged;
    /**
     * Set by NotificationSettingsFragment.setChecked2 to the notification group's active state,
     * and read in onPause.
     */
    boolean profileChanged;
    /**
     * True once a change needs the activity rebuilt: theme, common inbox, either layout, language
     * or font scale, or a call to markSettingsChanged.
     */
    private boolean settingsChanged;

    /**
     * Returns the fragment in the main_dst container only when it is an AccountListFragment,
     * otherwise null, so callers must check.
     */
    private static AccountListFragment findAccountListFragment(FragmentManager fm) {
        Fragment f = fm.findFragmentById(R.id.main_dst);
        if (f instanceof AccountListFragment)
            return (AccountListFragment) f;
        else
            return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the notification group was last reported active and new-mail notifications are on,
        // flag 30 is posted as false on leaving the screen.
        if (profileChanged) {
            ProfiMailApp app = this.app;
            if (app.config.notificationsForNewMail)
                app.postFlag(30, false);
        }
    }

    @Override
    public void notifyItemChanged(PrefItem item) {
        // The base call has already saved the item and marked the backup dirty, so the keys below
        // only decide whether dismissal restarts the activity.
        super.notifyItemChanged(item);
        String key = item.getKey();
        if ("darkTheme".equals(key)) {
            settingsChanged = true;
        } else if ("showCommonInbox".equals(key)) {
            settingsChanged = true;
        } else if ("layoutLandscape".equals(key) || "layoutPortrait".equals(key)) {
            settingsChanged = true;
        } else if ("language".equals(key)) {
            settingsChanged = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void loadItems() {
        AppConfig config = app.config;

        // The notification group reports its active state back through profileChanged.
        addItem(new NotificationSettingsFragment(this));

        // Action rows persist nothing; tapping one closes the dialog and starts the activity built
        // by createIntent.
        addItem(new ActionPrefItem(this, R.drawable.ic_signature, R.string.signature, R.string.signature_sum) {
            @Override
            protected Intent createIntent() {
                return new Intent(MainSettingsFragment.this.getActivity(), SignaturesActivity.class);
            }
        });

        addItem(new ActionPrefItem(this, R.drawable.ic_filter_list, R.string.rules, R.string.sum_rules) {
            @Override
            protected Intent createIntent() {
                return new Intent(MainSettingsFragment.this.getActivity(), RulesEditorActivity.class);
            }
        });

        // Offered only when an account list exists; it replaces onAttached so that tapping closes
        // this dialog and shows the reorder popup instead of starting an activity.
        if (app.accounts != null) {
            addItem(new ActionPrefItem(this, R.drawable.ic_sort, R.string.reorder_accounts2, R.string.reorder_accounts_sum) {
                @Override
                public void onAttached(View itemView) {
                    MainSettingsFragment.this.dismissDialog();
                    new AccountListPopup(app)
                            .showFolderSelect(MainSettingsFragment.this.getFragmentManager());
                }
            });
        }

        // The General group's children are supplied by the config object, which writes into the
        // same prefs.
        PrefItem pref = new PrefGroup(this) {
            @Override
            protected void populate(PrefFragment screen) {
                app.config.addPrefItems(screen, this, MainSettingsFragment.this.prefs);
            }
        };
        pref.setIconResId(R.drawable.ic_settings_general).setTitleRes(R.string.General);
        addItem(pref);

        addItem(new CertificatePrefItem(this));

        // Both layout lists share these three entries, saved under layoutPortrait and
        // layoutLandscape, keys that notifyItemChanged treats as needing a restart.
        int[] entries = new int[] {R.string.layout_default, R.string.layout_list, R.string.layout_inbox};
        ListPref listPref = new ListPref(this, "layoutPortrait", prefs);
        listPref.setTitleRes(R.string.title_layout_portrait);
        listPref.setEntriesRes(entries, -1);
        addItem(listPref);

        listPref = new ListPref(this, "layoutLandscape", prefs);
        listPref.setTitleRes(R.string.title_layout_landscape);
        listPref.setEntriesRes(entries, -1);
        addItem(listPref);

        // Each checkbox calls super first and then copies the new value into the live config, so
        // code reading config sees it without reloading the preferences.
        pref = new CheckBoxPref(this, "showCommonInbox", prefs, config.showCommonInbox) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.showCommonInbox = checked;
            }
        };
        pref.setTitleRes(R.string.show_common_inbox).setSummaryRes(R.string.show_common_inbox_sum);
        pref.setIcon(Folder2.createFolderIcon(app, true, (byte) 9));
        addItem(pref);

        pref = new CheckBoxPref(this, "richTextEditor", prefs, config.richTextEditor) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.richTextEditor = checked;
            }
        };
        pref.setIconResId(R.drawable.ic_message_compose).setTitleRes(R.string.html_edit).setSummaryRes(R.string.html_edit_sum);
        addItem(pref);

        pref = new CheckBoxPref(this, "darkTheme", prefs, config.darkTheme) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.darkTheme = checked;
            }
        };
        pref.setIconResId(R.drawable.ic_dark_theme).setTitleRes(R.string.dark_theme).setSummaryRes(R.string.dark_theme_sum);
        addItem(pref);

        pref = new CheckBoxPref(this, "checkMailOnStart", prefs, config.checkMailOnStart) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.checkMailOnStart = checked;
            }
        };
        pref.setIconResId(R.drawable.ic_mail_refresh).setTitleRes(R.string.check_on_start).setSummaryRes(R.string.check_on_start_sum);
        addItem(pref);

        // not stored directly; compared with the config when the screen is dismissed
        accountChanged = app.config.dataOnSdCard;
        // If the user flips it and flips it back, accountChanged again equals the config value and
        // onDismiss shows no dialog.
        pref = new CheckBoxPref(this, null, null, accountChanged) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                accountChanged = checked;
            }
        };
        pref.setTitleRes(R.string.dataOnSdCard).setSummaryRes(R.string.dataOnSdCard_sum);
        addItem(pref);

        // Font size is edited in whole percent and kept as a float factor, e.g. 120 becomes 1.2f;
        // it is written under fontScale by hand, then applyLocale(false) is called and a restart
        // is requested.
        IntPref ip = new IntPref(this) {
            @Override
            protected void onValueSaved(int value) {
                super.onValueSaved(value);
                settingsChanged = true;
                config.fontScale = value * 0.01f;
                SharedPreferences.Editor ed = MainSettingsFragment.this.prefs.edit();
                ed.putFloat("fontScale", config.fontScale);
                ed.apply();
                app.applyLocale(false);
            }
        };
        ip.setIconResId(R.drawable.ic_font_scale);
        // Adding 0.5 before the int cast rounds to the nearest percent, so a factor stored as
        // 0.899999f maps to 90 rather than 89.
        ip.setValue((int) (config.fontScale * 100 + 0.5f));
        // The slider runs from 50% to 200% in steps of 10.
        ip.setMinValue(50).setMaxValue(200);
        ip.setStep(10);
        ip.setSuffix("%");
        ip.setTitleRes(R.string.font_size).setSummaryRes(R.string.font_size_sum);
        addItem(ip);

        addItem(new AppPrefsScreen(this));
    }

    /**
     * Package-private way to request the restart that onDismiss performs.
     */
    void markSettingsChanged() {
        settingsChanged = true;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        FragmentActivity act = getActivity();
        // A changed data location takes precedence: the hosting activity, cast to
        // AccountListActivity, shows the switch dialog and is told whether other settings also
        // changed. Otherwise a pending settings change restarts the activity. Both steps are
        // skipped when getActivity returns null.
        if (accountChanged != app.config.dataOnSdCard) {
            if (act != null) {
                ((AccountListFragment.AccountListActivity) act).showDataSwitchDialog(settingsChanged);
            }
        } else if (settingsChanged) {
            if (act != null) {
                AppUtils.restartActivity(act);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Base for rows that only perform an action when tapped; they have no value, so saveValue
     * writes nothing.
     */
    private static abstract class ActionPrefItem extends PrefItem {

        protected ActionPrefItem(PrefFragment prefs, int iconId, int titleId, int summId) {
            super(prefs);
            setIconResId(iconId).setTitleRes(titleId).setSummaryRes(summId);
        }

        /**
         * The default null makes onAttached start nothing after closing the dialog; subclasses
         * either override this or replace onAttached.
         */
        protected Intent createIntent() {
            return null;
        }

        @Override
        public void saveValue(SharedPreferences.Editor ed) {
        }

        @Override
        public void onAttached(View v) {
            screen.dismissDialog();
            Intent i = createIntent();
            if (i != null)
                screen.startActivity(i);
        }
    }

    /**
     * Inner rather than static so its checkboxes can reach the enclosing fragment's prefs and the
     * app config.
     */
    private class CertificatePrefItem extends PrefGroup {

        public CertificatePrefItem(PrefFragment screen) {
            super(screen);
            setTitleRes(R.string.certificates);
        }

        @Override
        protected void populate(PrefFragment screen) {
            // These two rows replace onAttached without dismissing the dialog and open the
            // certificate list, with true for the public-key row and false for the private-key
            // row.
            addItem(new ActionPrefItem(screen, R.drawable.ic_certificate, R.string.public_keys, R.string.public_keys_sum) {
                @Override
                public void onAttached(View v) {
                    CertificateListFragment.showList(screen.getFragmentManager(), true);
                }
            });

            addItem(new ActionPrefItem(screen, R.drawable.ic_key, R.string.private_keys, R.string.private_keys_sum) {
                @Override
                public void onAttached(View v) {
                    CertificateListFragment.showList(screen.getFragmentManager(), false);
                }
            });

            // Titles here are fixed strings rather than resources, and the summaries are empty.
            PrefItem pref = new CheckBoxPref(screen, "autoSavePublicCerts", MainSettingsFragment.this.prefs, app.config.autoSavePublicCerts) {
                @Override
                protected void notifyChanged(boolean checked) {
                    super.notifyChanged(checked);
                    app.config.autoSavePublicCerts = checked;
                }
            };
            pref.setTitle("Automatically save public keys").setSummary("");
            addItem(pref);

            pref = new CheckBoxPref(screen, "signMessages", MainSettingsFragment.this.prefs, app.config.signMessages) {
                @Override
                protected void notifyChanged(boolean checked) {
                    super.notifyChanged(checked);
                    app.config.signMessages = checked;
                }
            };
            pref.setTitle("Sign messages by default").setSummary("");
            addItem(pref);
        }
    }

    /**
     * Lists accounts without folders. Tapping a row opens the account editor, and checking its
     * toggle opens a menu to enable, raise or lower the account. Any change sets changed, so
     * onDismiss reloads the visible account list.
     */
    public static final class AccountListPopup extends AccountDetailsAction.AccountDetailsFragment {
        public AccountListPopup(ProfiMailApp app) {
            super(app.accounts, app, R.string.reorder_accounts2, R.drawable.ic_sort, R.string.reorder_accounts_sum);
        }
        /**
         * The no-argument constructor lets the framework recreate the fragment; it skips the setup
         * the other constructor passes to the superclass.
         */
        public AccountListPopup() {
        }

        // swaps the account with its neighbour at the given offset
        private void moveAccount(Account acc, int delta) {
            if (popupMenu != null)
                popupMenu.dismiss();

            // Both the app list and the popup's entries are swapped while the app lock is held.
            // Example: accounts A, B, C with B moved by -1 give pos 1 and ndx 0, the list becomes
            // B, A, C, and the background task stores index 0 for B and 1 for A. Callers pass -1
            // only when pos > 0 and +1 only when the account is not last, so ndx stays in range.
            synchronized (app) {
                int pos = app.accounts.indexOf(acc);
                int ndx = pos + delta;
                final Account acc2 = (Account) app.accounts.get(ndx);
                app.accounts.set(pos, acc2);
                app.accounts.set(ndx, acc);
                // The index columns are written off the calling thread; the in-memory order is
                // already updated.
                AppUtils.runInBackground(() -> {
                    acc2.setInt("`index`", pos);
                    acc.setInt("`index`", ndx);
                });

                Folder.FolderItem fi1 = (Folder.FolderItem) findEntry(acc);
                Folder.FolderItem fi2 = (Folder.FolderItem) findEntry(acc2);
                // Both entries are collapsed before their positions are read, so indexOf works on
                // the collapsed list.
                collapseFolder(fi1);
                collapseFolder(fi2);
                int entryPos1 = entries.indexOf(fi1);
                int entryPos2 = entries.indexOf(fi2);
                entries.set(entryPos1, fi2);
                entries.set(entryPos2, fi1);
            }

            // Runs after the lock is released; changed makes onDismiss reload the account list.
            notifyDataChanged();
            changed = true;
        }

        @Override
        protected boolean showsFolders() {
            return false;
        }

        @Override
        protected void updateCheckState(ListItem.ViewHolder holder) {
            // Disabled accounts are drawn at half opacity, and every account row keeps its toggle
            // visible.
            super.updateCheckState(holder);
            ListItem li = holder.item;
            if (li instanceof Account.AccountItem) {
                Account acc = (Account)((Folder.FolderItem)li).getFolder();
                holder.itemView.setAlpha(acc.enabled ? 1f : 0.5f);
                holder.toggleBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCheckToggled(Folder.FolderItem entry, final View cb, boolean checked) {
            super.onCheckToggled(entry, cb, checked);
            // Only checking an account's toggle opens the menu; the listener's onDismiss unchecks
            // it again, so the toggle only marks an open menu.
            if (entry instanceof Account.AccountItem && checked) {
                final Account acc = (Account) entry.getFolder();

                MenuPopup.MenuListener listener = new MenuPopup.MenuListener() {
                    @Override
                    public void onItemSelected(ActionItemBar.BarItem item) {
                    }

                    @Override
                    public void onItemAction(ActionItemBar.BarItem item, View v, View actbar) {
                    }

                    @Override
                    public void onDismiss() {
                        ((CompoundButton)cb).setChecked(false);
                        AccountListPopup.this.popupMenu = null;
                    }
                };

                ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                // Toggling Enabled updates the account in memory and in its _enabled column,
                // redraws the row and marks the list changed.
                ActionItemBar.CheckableItem ci = new ActionItemBar.CheckableItem(R.string.enabled, 0) {
                    @Override
                    protected void onCheckedChanged(boolean newValue) {
                        super.onCheckedChanged(newValue);
                        acc.enabled = newValue;
                        acc.setBoolean("_enabled", newValue);
                        refreshRow(entry);
                        changed = true;
                    }
                };
                ci.checked = acc.enabled;
                items.add(ci);

                // Raise is offered only when the account is not first and Lower only when it is
                // not last, which keeps moveAccount's neighbour index inside the list.
                int pos = app.accounts.indexOf(acc);
                if (pos > 0)
                    items.add(new ActionItemBar.RunnableItem(R.string.raise, R.drawable.ic_arrow_upward) {
                        @Override
                        public void run() {
                            moveAccount(acc, -1);
                        }
                    });
                if (pos < app.accounts.size() - 1)
                    items.add(new ActionItemBar.RunnableItem(R.string.lower, R.drawable.ic_arrow_downward) {
                        @Override
                        public void run() {
                            moveAccount(acc, 1);
                        }
                    });

                // Stored so moveAccount can dismiss it before reordering and the listener can
                // clear it.
                popupMenu = new MenuPopup(app, items, listener, cb);
                popupMenu.show();
            }
        }

        @Override
        public boolean isHidden(Folder.FolderItem entry) {
            return true;
        }

        @Override
        protected void onEntryClick(Folder.FolderItem entry, View v) {
            super.onEntryClick(entry, v);
            if (entry instanceof Account.AccountItem) {
                DbObject obj = ((Account.AccountItem) entry).getFolder();
                Bundle bundle = new Bundle();
                // The editor receives the account's row id under accId.
                bundle.putLong("accId", obj.rowId);
                Intent i = new Intent(getActivity(), EditAccountFragment.EditAccountActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        }

        @Override
        public void onDismiss() {
            super.onDismiss();
            // Reloads the account list only when that list is the fragment currently in main_dst.
            if (changed) {
                AccountListFragment alf = findAccountListFragment(getFragmentManager());
                if (alf != null)
                    alf.reloadAccounts();
            }
        }
    }
}
