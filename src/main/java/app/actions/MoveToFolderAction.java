/*
 * Menu item that moves a folder under another folder of the same account. isMovable rejects the
 * inbox and requires some other folder in the tree whose hasSubFolders flag is set. run opens a
 * folder tree expanded to the folder's path. Clicking an entry queues a FolderMoveTask on the
 * refreshed source folder, provided that entry is not the folder itself, not one of its
 * descendants, not its current parent, and not a non-synced folder when the moved folder is
 * synced.
 */
package app.actions;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;
import app.task.FolderMoveTask;

import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.Fragment.FolderSelectFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.List;

public class MoveToFolderAction extends ActionItemBar.RunnableItem {

	private final Fragment f;
	private final Folder2.FolderItem item;

	public MoveToFolderAction(Fragment f, Folder2.FolderItem item) {
		super(R.string.move_folder, R.drawable.ic_arrow_forward);
		this.f = f;
		this.item = item;
	}

	static public boolean isMovable(Folder2 f) {
		if (f.isInbox()) return false;
		return hasMoveTarget(f.account, f);
	}

	// true if some other folder below parent (excluding f) has its hasSubFolders flag set
	static private boolean hasMoveTarget(Folder parent, Folder2 f) {
		// Holds each folder's lock while reading its children; the recursion nests the locks down
		// the tree.
		synchronized (parent) {
			if (parent.children == null) return false;
			for (Folder2 c: (List<Folder2>) parent.children) {
				// Skips f together with its whole subtree.
				if (c == f) continue;
				if (c.hasSubFolders) return true;
				if (hasMoveTarget(c, f)) return true;
			}
			return false;
		}
	}

	@Override public void run() {
		Folder2 f = item.getFolder();
		String[] maxPath = f.getPathNames(false);
		// The title is the move_folder string followed by the folder title in double quotes.
		String title = this.f.getString(R.string.move_folder) + " \"" + item.getTitle() + '\"';
		MoveToFolderAction.MoveToFolderDialog dlg = new MoveToFolderAction.MoveToFolderDialog((Account)f.account, f, title, this);
		dlg.expandPath(dlg.getFirstItem(), maxPath);
		dlg.showFolderSelect(this.f.getFragmentManager());
	}

	static private void moveItem(MoveToFolderAction a, Folder folder) {
		a.move(folder);
	}


	static public final class MoveToFolderDialog extends FolderSelectFragment {
		final Folder2 target;
		private final MoveToFolderAction action;

		MoveToFolderDialog(Account acc, Folder2 target, String title, MoveToFolderAction a) {
			super(acc.app, acc, title, a.iconRes, R.string.folder_sel_title);
			this.target = target;
			this.action = a;
		}

		public MoveToFolderDialog() {
			target = null;
			action = null;
		}

		private boolean isValidTarget(Folder.FolderItem d) {
			TreeNode f = d.getFolder();
			// A synced folder cannot be placed under a non-synced folder.
			if (f instanceof Folder2 && ((Folder2)f).isNonSynced() && target.isSynced()) return false;
			// hasAncestor(target) excludes the moved folder's own descendants, and the last test
			// excludes its current parent.
			return f != target && !f.hasAncestor(target) && target.parent != f;
		}

		@Override protected void updateCheckState(ListItem.ViewHolder h) {
			super.updateCheckState(h);
			boolean valid = isValidTarget((Folder.FolderItem)h.item);
			h.itemView.setEnabled(valid);
			if (!valid) {
				// Invalid entries are disabled and their titles struck through.
				SpannableString ss = new SpannableString(h.titleView.getText());
				ss.setSpan(new StrikethroughSpan(), 0, ss.length(), 0);
				h.titleView.setText(ss);
			}
			if (((Folder.FolderItem)h.item).getFolder() == target) {
				h.iconView.setImageResource(R.drawable.ic_arrow_forward);
				h.setSubtitle2(getString(R.string.moving_d));
			}
		}

		@Override protected boolean canSelectFolders() { return true; }

		@Override protected void showDialog() {
			super.showDialog();
			// The negative button only closes the picker; nothing is moved.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), MoveToFolderDialog.this::onCancel2);
		}

		private void onCancel2(DialogInterface dialog, int which) {
			dismissDialog();
		}

		@Override protected void onEntryClick(final Folder.FolderItem entry, View v) {
			if (!isValidTarget(entry)) return;
			moveItem(action, entry.getFolder());
			dismissDialog();
		}

		@Override public void onDestroy() {
			super.onDestroy();
		}

		@Override public void expandFolder(TreeNode.CheckableTreeNode node) {
			// The moved folder's node is never expanded, so its subfolders are not listed.
			if (node.getValue() == target) return;
			super.expandFolder(node);
		}
	}

	private void move(final Folder f) {
		Folder2 source = item.getFolder();
		// The source folder is refreshed before the FolderMoveTask is added to it.
		source.refresh();
		source.add(new FolderMoveTask(getApp(), item, f));
	}

	protected ProfiMailApp getApp() {
		// Requires f to be attached to an activity.
		return (ProfiMailApp)f.getActivity().getApplication();
	}

}
