/*
 * Identity holds a sender identity (email, display name, reply-to) for an account, stored in the
 * "identities" table of the settings database. listForAccount reads an account's rows and can put
 * an identity built from the account's own fields first. save inserts or updates a row depending
 * on saved state. IdentityItem wraps an identity for a list, with edit and remove actions passed
 * to the owning fragment.
 */
package com.elnerel.PM.CoreObjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;

import com.elnerel.PM.Fragment.AccountListFragment2;
import com.elnerel.PM.ProfiMailApp;

import java.util.ArrayList;
import java.util.List;

public class Identity extends DbObject {
	/**
	 * Column order matches the index reads in listForAccount: 0 id, 1 email, 2 name, 3 reply_to.
	 */
	public static final String[] COLUMNS = new String[] {"_id", "email", "name", "reply_to"};

	private final ProfiMailApp app;
	public String name;
	public String email, replyTo;

	public Identity(ProfiMailApp app) {
		this.app = app;
		name = "";
	}

	public static Identity fromAccount(Account a) {
		// Uses row id 0 rather than a row of the identities table.
		return new Identity(a.app, 0, a.email, a.name, a.replyTo);
	}

	public static List listForAccount(Account account, boolean includeAccountIdentity) {
		ProfiMailApp app = account.app;
		// rowId is a long, so concatenating it into the selection needs no quoting.
		Cursor c = app.getSettingsDatabase().query("identities", COLUMNS, "accountId=" + account.rowId, null, null, null, null);
		int cnt = c.getCount();
		// cnt + 1 leaves room for the optional account identity, which goes ahead of the table
		// rows.
		List identities = new ArrayList(cnt + 1);
		if (includeAccountIdentity) identities.add(fromAccount(account));
		while (c.moveToNext()) {
			Identity id = new Identity(app, c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
			identities.add(id);
		}
		c.close();
		return identities;
	}

	@Override protected SQLiteDatabase getDatabase() {
		return app.getSettingsDatabase();
	}

    @Override
    protected String getTableName() {
        return "identities";
    }

	public void save(long accountId) {
		ContentValues values = new ContentValues();
		// accountId is written on every save, both on insert and on update.
		values.put("accountId", accountId);
		values.put("email", email);
		values.put("name", name);
		values.put("reply_to", replyTo);
		if (isSaved()) {
			update2(values);
		} else {
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
			// kept as rowId.
			rowId = getDatabase().insert(getTableName(), null, values);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append(name);
			sb.append(' ');
		}
		if (email != null) {
			sb.append('<');
			sb.append(email);
			sb.append('>');
		}
		return sb.toString();
	}

	public Identity(ProfiMailApp app, long rowId, String email, String name, String replyTo) {
		this.app = app;
		this.rowId = rowId;
		this.email = email;
		// A null name becomes "", so getTitle and toString get a non-null name from this
		// constructor.
		this.name = name==null?"":name;
		this.replyTo = replyTo;
	}

	public Identity(Identity o) {
		this(o.app, o.rowId, o.email, o.name, o.replyTo);
	}

	private static class IdentityHolder extends ListItem.ViewHolder {
		protected IdentityHolder(ViewGroup parent) {
			super(parent);
		}

		@Override public void bind(ListItem i) {
			bindItem((IdentityItem) i);
		}

		public void bindItem(IdentityItem item) {
			super.bind(item);
			// this.item is set by super.bind; it is cast back to read the email for the subtitle.
			setSubtitle2(((IdentityItem) this.item).getValue().email);
		}
	}

	/**
	 * A non-static inner class, so getValue can return the enclosing Identity.
	 */
	public class IdentityItem extends ListItem {
		private final AccountListFragment2 fragment;

		public IdentityItem(AccountListFragment2 fragment) {
			this.fragment = fragment;
		}

		@Override public byte getTypeCode() { return 0; }

		@Override public int getViewType() {
            return 2131492968;
		}

		@Override public Identity getValue() { return Identity.this; }

		static AccountListFragment2 getFragment(IdentityItem a) {
			return a.fragment;
		}

		@Override public ViewHolder createViewHolder(ViewGroup parent) {
			return new IdentityHolder(parent);
		}

		@Override public CharSequence getTitle() { return name; }

		@Override public ActionItemBar.ItemList getFragmentInfo(Fragment fragment) {
			ActionItemBar.ItemList il = new ActionItemBar.ItemList();
			il.add(new ActionItemBar.RunnableItem(2131820717, 2131165389) {
				@Override public void run() {
					// Each action cancels the fragment's pending undo before editing or removing
					// this item.
					getFragment(IdentityItem.this).cancelPendingUndo();
					getFragment(IdentityItem.this).editAccount(IdentityItem.this);
				}
			});

			il.add(new ActionItemBar.RunnableItem(2131820695, 2131165618) {
				@Override public void run() {
					getFragment(IdentityItem.this).cancelPendingUndo();
					getFragment(IdentityItem.this).removeAccount(IdentityItem.this);
				}
			});
			return il;
		}
	}
}
