/*
 * Keeps one unified folder whose parent is a UnifiedFolder, and records for each message which
 * account and identity index it belongs to. Positions are cached in messagePositions by message
 * row id. findPosition reads that cache first; on a miss it derives the pair from the sender via
 * findFolderPosition and caches it. dropMessagesOf uses the same cache, falling back to the sender
 * address, to delete an account's messages, schedule a save and post event 102 with their ids.
 * Refreshes from the action bar or setExpanded both go through refresh2.
 */
package com.elnerel.PM.CoreObjects;

import app.actionbar.ActionItemBar;
import app.task.ErrorToast;
import app.task.RefreshTask;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  AccountFolder extends Folder2 {
	/**
	 * Action-bar item that calls refresh2 on the enclosing folder instance.
	 */
	public class RefreshAction extends ActionItemBar.RunnableItem {
		public RefreshAction() {
			super(R.string.refresh, R.drawable.ic_action_refresh);
		}
		@Override
		public void run() {
			refresh2();
		}
	}


	/**
	 * Maps a message rowId (boxed Long) to a Pair of account rowId and identity index; written
	 * only by rememberPosition.
	 */
	private final Map messagePositions = new HashMap();
	
	public AccountFolder(ProfiMailApp app) {
		super(new UnifiedFolder(app), null);
		parent = account;
		// The unified account gets this folder as its only child; singletonList is immutable, so
		// adding to children later throws UnsupportedOperationException.
		account.children = Collections.singletonList(this);
		// special type of the all-accounts folder
		specialType = 8;
		nonSynced = true;
	}
	

	/**
	 * Restores the folder from a database row; unlike the other constructor it does not set
	 * children, specialType or nonSynced here.
	 */
	public AccountFolder(ProfiMailApp app, Cursor cursor) {
		super(new UnifiedFolder(app), null, cursor);
		parent = account;
	}

	/**
	 * Returns the first enabled account, in collection order, that has an identity with the
	 * sender's exact email and name (TextUtils.equals treats two nulls as equal), paired with that
	 * identity's index. Otherwise it returns the first enabled account with index 0, or (null, 0)
	 * if none is enabled. Example: A disabled, B, C; sender is C's second identity gives (C, 1);
	 * no match gives (B, 0).
	 */
	public static Pair findFolderPosition(MailMessage m, Collection accounts) {
		Account defaultAccount = null;
		for (Account a : (Collection<Account>) accounts) {
			if (!a.enabled)
				continue;
			if (defaultAccount == null)
				defaultAccount = a;
			List<Identity> ids = Identity.listForAccount(a, true);
			for (int j = 0; j < ids.size(); j++) {
				Identity id = ids.get(j);
				if (!id.email.equals(m.fromAddress.address))
					continue;
				if (!TextUtils.equals(m.fromAddress.name, id.name))
						continue;
				return new Pair(a, j);
			}
		}

		return new Pair(defaultAccount, 0);
	}
	
	/**
	 * A later call for the same rowId overwrites the earlier entry.
	 */
	public void rememberPosition(Message2 m, long accountId, int pos) {
		messagePositions.put(m.rowId, new Pair(accountId, pos));
	}
	
	/**
	 * Synchronized so two callers cannot both see no current task and queue two RefreshTasks. A
	 * leftover ErrorToast is cancelled so a new refresh can start; any other current task blocks
	 * it.
	 */
	public synchronized void refresh2() {
		BackgroundTask t = getCurrent();
		if (t instanceof ErrorToast) {
			t.cancel();
			t = null;
		}
		
		if (t == null)
			add(new RefreshTask(this));
	}
	
	@Override
	public void setExpanded(boolean b) {
		// The flag is ignored: both expanding and collapsing refresh.
		refresh2();
	}

	/** The folder of the virtual account: its messages open in the composer, to be mended. */
	@Override
	public boolean isVirtual() {
		return true;
	}

	/** Удаляет из базы все сообщения заданного аккаунта */
	public void dropMessagesOf(Account a) {
		Collection<MailMessage> messages = loadMailMessages(false);
		Collection<Message2> toDelete = new ArrayList<Message2>();
		for (MailMessage m : messages) {
			Pair p = (Pair) messagePositions.get(m.rowId);
			Long accountId = p != null ? (Long) p.first : null;
			
			// The else-if branch runs whenever the cache does not name this account, including
			// when it names another one. So a message cached under account 7 is still dropped for
			// account 3 if its sender address equals account 3's email.
			if (accountId != null && accountId.longValue() == a.rowId)
				toDelete.add(m);
			else if (TextUtils.equals(a.email, m.fromAddress.address))
				toDelete.add(m);
		}
		if (!toDelete.isEmpty()) {
			// The id list is built before the rows are deleted, capturing each message's rowId for
			// the event.
			ListChangeListener.IdList il = new ListChangeListener.IdList(this, toDelete);
			Message2.deleteFromDb(getDb(), toDelete);
			scheduleSave();
			getApp().postEvent(102, il);
		}
	}

	/**
	 * A cache hit returns the stored identity index with the account looked up by id. On a miss
	 * the message is loaded and matched by sender. The result is cached only when it names an
	 * account, so a (null, 0) result is recomputed on the next call.
	 */
	public Pair findPosition(Message2 m) {
		ProfiMailApp app = getApp();
		Pair p = (Pair) messagePositions.get(m.rowId);
		if (p != null) {
			Account a = app.findAccountById((Long)p.first);
			return new Pair(a, (Integer) p.second);
		}
		
		MailMessage msg = app.loadMessage(m.rowId);
		p = AccountFolder.findFolderPosition(msg, app.accounts);
		if (p == null)
			throw new IllegalArgumentException();
		if (p.first != null)
			rememberPosition(m, ((Account) p.first).rowId, (Integer) p.second);
		return p;
	}
}
