/*
 * Stands in for a platform ActionMode by collecting the menu items a Callback adds and showing
 * them on a CommandModePopup bar. The constructor passes itself to onCreateActionMode as both mode
 * and menu, so the callback's add calls fill the item list before the bar is built from it. Each
 * visible item becomes a bar entry whose tap goes through onItemClicked to onActionItemClicked.
 * When the popup reports it closed, the callback's onDestroyActionMode runs and then onFinished.
 * The bar and custom view are fixed once the constructor returns, so later add, clear or
 * setCustomView calls change only this object's own state.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;

@SuppressWarnings("deprecation")
public class ActionModeWrapper extends ActionMode implements Menu {

    private final Activity activity;
    private final Callback callback;
    private CommandModePopup delegate;
    /**
     * Raw list of MenuItemWrapper objects in add order; read once by the constructor to build the
     * bar, and afterwards only by the Menu lookups.
     */
    private final List items = new ArrayList();
    /**
     * Only read at the end of the constructor, so it reaches the popup only when set during
     * onCreateActionMode.
     */
    private View customView;

    /**
     * Minimal menu item that keeps only id, title, icon drawable, icon resource and visibility;
     * the other setters store nothing, and the other getters return fixed defaults.
     */
    private class MenuItemWrapper implements MenuItem {

        int itemId;
        CharSequence title;
        Drawable icon;
        /**
         * Resource id from setIcon(int); 0 means none was given, and the constructor then falls
         * back to the drawable in icon.
         */
        int iconRes;
        /**
         * Starts true, as a platform menu item does, so an item stays off the bar only when the
         * callback calls setVisible(false).
         */
        boolean visible = true;

        public MenuItemWrapper(int itemId, CharSequence title) {
            this.itemId = itemId;
            this.title = title;
        }
        @Override public boolean collapseActionView() {return false;}
        @Override public boolean expandActionView() {return false;}
        @Override public ActionProvider getActionProvider() {return null;}
        @Override public View getActionView() {return null;}
        @Override public char getAlphabeticShortcut() {return 0;}
        @Override public int getGroupId() {return 0;}
        @Override public Drawable getIcon() {return icon;}
        @Override public Intent getIntent() {return null;}
        @Override public int getItemId() {return itemId;}
        @Override public ContextMenu.ContextMenuInfo getMenuInfo() {return null;}
        @Override public char getNumericShortcut() {return 0;}
        @Override public int getOrder() {return 0;}
        @Override public SubMenu getSubMenu() {return null;}
        @Override public CharSequence getTitle() {return title;}
        /**
         * No separate condensed title is kept, so the full title is returned.
         */
        @Override public CharSequence getTitleCondensed() {return getTitle();}
        @Override public boolean hasSubMenu() {return false;}
        @Override public boolean isActionViewExpanded() {return false;}
        @Override public boolean isCheckable() {return false;}
        @Override public boolean isChecked() {return false;}
        @Override public boolean isEnabled() {return false;}
        @Override public boolean isVisible() {return visible;}
        @Override public MenuItem setActionProvider(ActionProvider actionProvider) {return this;}
        @Override public MenuItem setActionView(int resId) {return this;}
        @Override public MenuItem setActionView(View view) {return this;}
        @Override public MenuItem setAlphabeticShortcut(char alphaChar) {return this;}
        @Override public MenuItem setCheckable(boolean checkable) {return this;}
        @Override public MenuItem setChecked(boolean checked) {return this;}
        @Override public MenuItem setEnabled(boolean enabled) {return this;}
        @Override public MenuItem setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }
        @Override public MenuItem setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }
        @Override public MenuItem setIntent(Intent intent) {return this;}
        @Override public MenuItem setNumericShortcut(char numericChar) {return this;}
        @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {return this;}
        @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {return this;}
        @Override public MenuItem setShortcut(char numericChar, char alphaChar) {return this;}
        @Override public void setShowAsAction(int actionEnum) {}
        @Override public MenuItem setShowAsActionFlags(int actionEnum) {return this;}
        @Override public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        @Override public MenuItem setTitle(int title) {
            // Resolves the text at once through the activity, so the item holds text rather than
            // an id.
            this.title = activity.getText(title);
            return this;
        }
        @Override public MenuItem setTitleCondensed(CharSequence title) {return this;}
        @Override public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }
    }

    /**
     * Hook run after onDestroyActionMode when the popup reports it closed; empty here, for
     * subclasses to override.
     */
    protected void onFinished() {}

    /**
     * Runs on a bar entry's tap; exceptions from the callback are caught here and only their
     * message, when there is one, is logged, so they do not leave this method.
     */
    protected void onItemClicked(MenuItem item) {
        try {
            callback.onActionItemClicked(this, item);
        } catch (Exception ex) {
            final String message = ex.getMessage();
            if (message != null) {
                AppUtils.logError(message);
            }
        }
    }

    public ActionModeWrapper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        // Passing this twice makes the wrapper both mode and menu, so items the callback adds are
        // in the list before the loop below reads it.
        callback.onCreateActionMode(this, this);

        final ActionItemBar.ItemList itemList = new ActionItemBar.ItemList();
        for (Object obj : items) {
            final MenuItemWrapper item = (MenuItemWrapper)obj;
            // Hidden items get no bar entry but stay in the list, so findItem, getItem and size
            // still count them.
            if (!item.isVisible()) {
                continue;
            }
            // Each loop iteration has its own final item, so every bar entry's run reports the
            // item it was built from.
            final ActionItemBar.RunnableItem barItem = new ActionItemBar.RunnableItem(item.getTitle(), item.iconRes) {
                public void run() {
                    onItemClicked(item);
                }
            };
            // A resource icon wins; e.g. setIcon(drawable) alone leaves iconRes at 0, so the
            // drawable is set as the bar icon.
            if (item.iconRes == 0) {
                barItem.setIcon2(item.getIcon());
            }
            itemList.add(barItem);
        }

        // The listener is the only link from the popup back to the callback's end-of-mode
        // handling.
        delegate = new CommandModePopup(activity, itemList, new ActionItemBar.ItemListenerAdapter() {
            public void onCommandClosed() {
                callback.onDestroyActionMode(ActionModeWrapper.this);
                ActionModeWrapper.this.onFinished();
            }
        });
        if (customView != null) {
            delegate.setCustomView(customView);
        }
    }

    /**
     * The short overloads pass group, id and order of 0, so such items share id 0 and findItem(0)
     * returns the first of them.
     */
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, activity.getText(titleRes));
    }

    public MenuItem add(CharSequence title) {
        return add(0, 0, 0, title);
    }

    /**
     * groupId and order are not stored; items keep insertion order and ids may repeat.
     */
    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        final MenuItemWrapper item = new MenuItemWrapper(itemId, title);
        items.add(item);
        return item;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public void clear() {
        // Empties only the list; entries already on the bar built in the constructor stay.
        items.clear();
    }

    @Override
    public void close() {
    }

    @Override
    public MenuItem findItem(int id) {
        // Linear search in add order: with duplicate ids the first match wins, and null comes back
        // when none matches.
        for (Object obj : items) {
            final MenuItem item = (MenuItem)obj;
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void finish() {
        // Clearing delegate makes any later finish call do nothing.
        if (delegate != null) {
            delegate.dismiss2();
            delegate = null;
        }
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuItem getItem(int index) {
        // The index counts all added items, hidden ones included; an out-of-range index throws
        // from the list.
        return (MenuItem)items.get(index);
    }

    @Override
    public Menu getMenu() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Lets the callback inflate menu XML into this wrapper using the activity's inflater.
        return activity.getMenuInflater();
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public void removeGroup(int groupId) {
    }

    @Override
    public void removeItem(int id) {
    }

    @Override
    public void setCustomView(View customView) {
        this.customView = customView;
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean hasVisibleItems() {
        // Only checks that the list is non-empty, so hidden items count as well.
        return !items.isEmpty();
    }
}
