/*
 * Moves messages supplied by a subclass to a folder picked in a tree of enabled, syncable
 * accounts. The source account's tree is expanded to the source folder. After a destination is
 * clicked, the move runs in stages. For a non-synced destination, missing bodies and attachments
 * are downloaded first, and messages reported missing are dropped. Messages flagged isDirtyVisible
 * are then copied by a MessageCopyTask started through start2, and clean ones by a MessageCopyTask
 * enqueued on the source account. When both kinds are present, the clean ones are moved only after
 * the dirty ones' task unregisters.
 */
package app.actions;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;
import app.task.BodyDownloadTask;
import app.task.MessageCopyTask;
import app.util.QuoteUtils;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.Fragment.FolderSelectFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract public class MoveMessagesAction extends Dialogs {

	public MoveMessagesAction(Fragment f) {
		super(f, R.string.move_to_folder, R.drawable.ic_move_to_folder);
	}

	abstract protected Collection getMessages();
	abstract protected void onMessagesMoved();

	@Override public void run() {
		Collection msgs = getMessages();
		// An empty selection does nothing. Otherwise the first message's folder serves as the
		// source for the whole collection.
		if (msgs.isEmpty()) return;
		Folder2 sourceFolder = ((Message2)msgs.iterator().next()).getFolder();
		final ProfiMailApp app = getApp();

		String[] maxPath = sourceFolder.getPathNames(false);
		List<Account> accounts = getEnabledAccounts(app);
		// pos is -1 when the source account is disabled or cannot sync; then no path is expanded,
		// and onViewCreated does not scroll.
		int pos = accounts.indexOf(sourceFolder.getAccount());
		MoveMessagesDialog dlg = new MoveMessagesDialog(app, accounts, sourceFolder, msgs, fragment.getString(R.string.move_to_folder), pos, this);
		if (pos != -1) dlg.expandPath((TreeNode.CheckableTreeNode)dlg.entries.get(pos), maxPath);
		dlg.showFolderSelect(fragment.getFragmentManager());
	}

	static private List<Account> getEnabledAccounts(ProfiMailApp app) {
		List<Account> l = new ArrayList<Account>();
		for (Account a: (List<Account>) app.accounts) {
			if (a.enabled && a.canSync()) l.add(a);
		}
		return l;
	}

	static public boolean hasEnabledAccount(ProfiMailApp app) {
		// Loads the accounts before scanning, whereas getEnabledAccounts uses app.accounts as it
		// already stands.
		app.loadAccounts();
		for (Account a: (List<Account>) app.accounts) {
			if (a.enabled && a.canSync()) return true;
		}
		return false;
	}

	public static class MoveMessagesDialog extends FolderSelectFragment {
		private Collection messages;
		private final Folder2 source;
		private MoveMessagesAction owner;
		private final int position;

		MoveMessagesDialog(ProfiMailApp app, Collection accounts, Folder2 source, Collection messages, String title, int pos, MoveMessagesAction owner) {
			super(app, accounts, title, owner.iconRes, R.string.folder_sel_title);
			this.messages = messages;
			this.position = pos;
			this.source = source;
			this.owner = owner;
		}

		/**
		 * Used when the framework re-creates the fragment; source, messages and owner are then
		 * null and position is 0.
		 */
		public MoveMessagesDialog() {
			source = null;
			position = 0;
		}

		private boolean isValidDestination(Folder.FolderItem d) {
			Folder f = d.getFolder();
			// A valid destination is a Folder2 other than the source whose noMessages flag is
			// false.
			return f != source && (f instanceof Folder2) && !((Folder2)f).noMessages;
		}

		@Override public void onDestroy() {
			super.onDestroy();
		}

		@Override protected void updateCheckState(ListItem.ViewHolder h) {
			super.updateCheckState(h);
			boolean valid = isValidDestination((Folder.FolderItem)h.item);
			h.itemView.setEnabled(valid);
			// Invalid entries are disabled and drawn at 0.7 alpha.
			h.itemView.setAlpha(valid ? 1f : 0.7f);
			if (((Folder.FolderItem)h.item).getFolder() == source) {
				h.iconView.setImageResource(R.drawable.ic_move_to_folder);
				h.setSubtitle2(getString(R.string.source_folder));
			}
		}

		@Override protected boolean canSelectFolders() { return true; }

		@Override protected void showDialog() {
			super.showDialog();
			ActionItemBar bar = dialog.getItemBar();
			bar.setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[] {
				new ActionItemBar.RunnableItem(R.string.cancel, R.drawable.ic_cancel) {
					@Override public void run() {
						MoveMessagesDialog.this.dismissDialog();
					}
				}
			}));
		}

		@Override public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			if (position != -1) listView.setSelection(position);
		}

		@Override protected void onEntryClick(final Folder.FolderItem entry, View v) {
			if (!isValidDestination(entry)) return;
			// The owner is notified before the move tasks are started.
			owner.onMessagesMoved();
			startMove(owner, source, (Folder2)entry.getFolder(), messages);
			dismissDialog();
		}

	}

	static private void startMove(MoveMessagesAction m,Folder2 source, Folder2 dest, Collection messages) {
		m.moveWithConfirm(source, dest, messages);
	}

	private void moveWithConfirm(final Folder2 source, final Folder2 dest, Collection messages) {
		// Works on a copy, so later removeAll calls never change the caller's collection.
		messages = new ArrayList(messages);
		final Collection msgs = messages;

		final ProfiMailApp app = getApp();
		if (dest.isNonSynced()) {
			// messages without body, or with an attachment not downloaded yet
			Collection bodyReq = new ArrayList();
			bodies:
			for (Message2 m: (Collection<Message2>)messages) {
				if (m.hasBody()) {
					for (Attachment a: (ArrayList<Attachment>)m.getAttachments().getAll()) {
						if (!a.isDownloaded()) {
							bodyReq.add(m);
							continue bodies;
						}
					}
					continue;
				}
				bodyReq.add(m);
			}
			if (!bodyReq.isEmpty()) {
				BodyDownloadTask.BodyCallbacks cb = new BodyDownloadTask.BodyCallbacks() {
					@Override public void onBodyReady(Message2 m, QuoteUtils.BodyText bt) {}
					@Override public void onMissing(Collection missing) {
						// msgs is the same list as remaining, so messages reported missing are
						// already gone when unregister runs.
						msgs.removeAll(missing);
					}
					@Override public void onError(String error) {}
				};
				final Collection remaining = msgs;
				BodyDownloadTask task = new BodyDownloadTask(app, source, source, cb, bodyReq) {
					@Override public void openTarget(String id) {
						super.openTarget(id);
						this.app.showToast(id);
					}
					@Override public void unregister() {
						super.unregister();
						// After the download ends, the messages still present go on to
						// moveWithChecks. If every message went missing, nothing is moved.
						if (!remaining.isEmpty()) checkMove(MoveMessagesAction.this, source, dest, remaining);
					}
				};
				task.forceReload = true;
				source.add(task);
				source.getAccount().enqueue(task);
				return;
			}
		}

		moveWithChecks(source, dest, msgs);
	}

	static private void checkMove(MoveMessagesAction m,Folder2 source, Folder2 dest, Collection messages) {
		m.moveWithChecks(source, dest, messages);
	}

	private void moveWithChecks(Folder2 source, Folder2 dest, Collection messages) {
		// If either folder is non-synced, all messages go through one copy task, with no
		// dirty/clean split.
		if (dest.isNonSynced() || source.isNonSynced()) {
			moveMessages(source, dest, messages, null);
			return;
		}

		Collection<Message2> dirty = null;
		for (Message2 m: (Collection<Message2>)messages) {
			if (m.isDirtyVisible()) {
				if (dirty == null) dirty = new ArrayList();
				dirty.add(m);
			}
		}
		if (dirty == null) {
			moveDirect(source, dest, messages);
			return;
		}

		// If all messages are dirty, a single task handles them and nothing is left for a second
		// stage.
		if (dirty.size() == messages.size()) {
			moveMessages(source, dest, messages, null);
			return;
		}

		// Mixed case: with 5 messages and 2 dirty, the 2 are removed, leaving 3. The 2 dirty ones
		// are copied first, and the 3 clean ones are moved directly once that task unregisters.
		messages.removeAll(dirty);
		moveMessages(source, dest, dirty, messages);
	}

	private void moveMessages(final Folder2 source, final Folder2 dest, Collection messages, final Collection remaining) {
		final MessageCopyTask a = new MessageCopyTask(getApp(), source, dest, messages) {
			@Override protected void unregister() {
				super.unregister();
				if (remaining != null) performMove(MoveMessagesAction.this, source, dest, remaining);
			}
		};
		source.add(a);
		// Started through start2 rather than enqueued on the account the way moveDirect does.
		a.start2(a);
	}

	static private void performMove(MoveMessagesAction m,Folder2 source, Folder2 dest, Collection messages) {
		m.moveDirect(source, dest, messages);
	}

	private void moveDirect(Folder2 source, Folder2 dest, Collection messages) {
		MessageCopyTask task = new MessageCopyTask(getApp(), source, dest, messages);
		source.add(task);
		source.getAccount().enqueue(task);
	}
}
