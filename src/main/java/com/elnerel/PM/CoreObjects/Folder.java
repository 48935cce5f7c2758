package com.elnerel.PM.CoreObjects;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.actionbar.ActionItemBar;
import app.actions.Dialogs;
import app.cert.ListItem;
import app.task.ErrorToast;
import app.task.FolderCreateTask;
import app.util.AppUtils;

import com.elnerel.PM.Fragment.FolderTreeFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mail.MailException;
import mail.MailStore;

/**
 * A node of the folder tree: an account (AbstractFolder) or one of its folders (Folder2). children
 * holds the Folder2 children in sort order, or null when there are none. The node is the task
 * queue of the work done on it.
 */
public abstract class Folder extends DbObject implements TreeNode, BackgroundTask.TaskQueue {
	public List children;
	protected mail.Folder source;

	public abstract AbstractFolder getAccount();

	public abstract String getName();

	public abstract Drawable getIcon();

	public abstract Folder getParentFolder();

	public abstract mail.Folder resolveSource(MailStore store) throws MailException;

	/** Starts (true) or stops (false) the node's work: sync of a folder, connection of an account. */
	public abstract void setExpanded(boolean value);

	/** Cancels the node's running task. */
	public abstract void refresh();

	public ProfiMailApp getApp() {
		return getAccount().app;
	}

	public boolean isEditable() {
		return getAccount().isEditable();
	}

	public TreeNode getParent() {
		return getParentNode();
	}

	public TreeNode getParentNode() {
		return getParentFolder();
	}

	@Override
	public boolean hasAncestor(Folder2 folder) {
		for (Folder p = getParentFolder(); p != null; p = p.getParentFolder()) {
			if (p == folder)
				return true;
		}
		return false;
	}

	public boolean isVirtual() {
		return false;
	}

	/** True while a mail task runs on the node. */
	public boolean isProgress() {
		return false;
	}

	public boolean isExpandable() {
		return isProgress();
	}

	public boolean hasSubFolders() {
		return getAccount().isRoot();
	}

	public void detach() {
		refresh();
	}

	public boolean isBusy() {
		return getCurrent() != null;
	}

	/** Cancels the tasks of the node and of every folder below it. */
	public void cancelTasks() {
		for (Folder2 f : collectFolders(null))
			f.refresh();
		refresh();
	}

	/** Drops the cached server folders of the node and its subfolders. */
	public void invalidate() {
		synchronized (this) {
			source = null;
		}
		for (Folder2 f : collectFolders(null)) {
			synchronized (f) {
				f.source = null;
			}
		}
	}

	public boolean isInbox() {
		return false;
	}

	public boolean isOutbox() {
		return false;
	}

	public boolean isSentOrOutbox() {
		return false;
	}

	public boolean isDirty() {
		return false;
	}

	public void setDirty(boolean dirty) {}

	public void scheduleSave() {}

	/**
	 * Redraws the node's rows (event 7, as for changed folder settings). Folder2 instead recounts
	 * its messages and posts event 2, which carries a Folder2 only.
	 */
	public void notifyChanged(Object arg) {
		getApp().postEvent(7, this);
	}

	/** The notice the viewer shows for the node: its current task if that is a Notice. */
	public Notice getNotice() {
		BackgroundTask t = getCurrent();
		return t instanceof Notice ? (Notice) t : null;
	}

	/**
	 * With show, an error line tells that the node can't go online (no network, or work offline);
	 * without it a shown one goes.
	 */
	public synchronized void showWarning(boolean show) {
		BackgroundTask cur = getCurrent();
		if (show) {
			ProfiMailApp app = getApp();
			ErrorToast err = new ErrorToast(app, this, app.getString(app.isNetworkConnected() ? R.string.cannot_refresh : 2131820987));
			err.scheduleHide(20);
			add(err);
		} else if (cur instanceof ErrorToast) {
			cur.cancel();
		}
	}

	// --- the tree

	public synchronized void ensureChildren() {
		if (children == null)
			children = new ArrayList();
	}

	public synchronized void addChild(Folder2 child) {
		ensureChildren();
		children.add(child);
		Collections.sort(children);
	}

	public synchronized void removeChild(Folder2 child) {
		if (children != null) {
			children.remove(child);
			if (children.isEmpty())
				children = null;
		}
	}

	/** Deletes every folder below this node, from memory and from the databases. */
	public void removeChildren() {
		List list;
		synchronized (this) {
			if (children == null)
				return;
			list = new ArrayList(children);
		}
		for (Folder2 f : (List<Folder2>) list) {
			f.removeChildren();
			f.delete2();
		}
	}

	public synchronized void sortChildren() {
		if (children != null)
			Collections.sort(children);
	}

	/** The direct child of that name, or null. */
	public synchronized Folder2 findChild(String name) {
		if (children != null) {
			for (Folder2 f : (List<Folder2>) children) {
				if (f.getName().equals(name))
					return f;
			}
		}
		return null;
	}

	/** True if the node has children that are shown, disabled ones only with showHidden. */
	public synchronized boolean hasPendingChildren(boolean showHidden) {
		if (children != null) {
			for (Folder2 f : (List<Folder2>) children) {
				if (showHidden || f.isEnabled())
					return true;
			}
		}
		return false;
	}

	/**
	 * The folders below this node in tree order, parents first. filter null takes every folder;
	 * otherwise see FolderList.Filter.
	 */
	public FolderList collectFolders(FolderList.Filter filter) {
		FolderList result = new FolderList();
		collectInto(result, filter);
		return result;
	}

	private void collectInto(FolderList result, FolderList.Filter filter) {
		Object[] list;
		synchronized (this) {
			if (children == null)
				return;
			list = children.toArray();
		}
		for (Object o : list) {
			Folder2 f = (Folder2) o;
			int code = filter == null ? 0 : filter.filter(f);
			if (code == 0)
				result.add(f);
			if (code != 2)
				((Folder) f).collectInto(result, filter);
		}
	}

	/** The first folder below this node with that special type (1 inbox, 2 drafts, 3 sent, ...). */
	public Folder2 findSpecialFolder(byte type) {
		for (Folder2 f : collectFolders(null)) {
			if (f.specialType == type)
				return f;
		}
		return null;
	}

	/** Names from the account down to the parent, and this node's own with includeSelf. */
	public String[] getPathNames(boolean includeSelf) {
		ArrayList<String> names = new ArrayList<>();
		for (Folder f = includeSelf ? this : getParentFolder(); f != null; f = f.getParentFolder())
			names.add(0, f.getName());
		return names.toArray(new String[0]);
	}

	// --- rows of the folder tree

	/**
	 * A row of the folder tree. Its children are the rows of the folder's shown subfolders; disabled
	 * ones are shown only when the fragment shows hidden folders.
	 */
	public abstract class FolderItem extends TreeNode.CheckableTreeNode {
		public final FolderTreeFragment fragment;
		public boolean loading;

		public FolderItem(FolderTreeFragment fragment) {
			this.fragment = fragment;
		}

		public Folder getFolder() {
			return Folder.this;
		}

		public Object getKey() {
			return getFolder();
		}

		@Override
		public Object getValue() {
			return getKey();
		}

		public byte getItemType() {
			return 0;
		}

		@Override
		public byte getTypeCode() {
			return getItemType();
		}

		@Override
		protected BackgroundTask getProgressInfo() {
			return getFolder().getCurrent();
		}

		public boolean isShowingHidden() {
			return fragment.isHidden(this);
		}

		@Override
		public Iterator iterateChildren() {
			Folder folder = getFolder();
			boolean showHidden = isShowingHidden();
			ArrayList items = new ArrayList();
			synchronized (folder) {
				if (folder.children == null)
					return null;
				for (Folder2 f : (List<Folder2>) folder.children) {
					if (showHidden || f.isEnabled())
						items.add(createItemHolder(f));
				}
			}
			return items.iterator();
		}

		/** The row of a subfolder. */
		protected Folder2.FolderItem createItemHolder(Folder2 folder) {
			return folder.new FolderItem(fragment);
		}

		/** Redraws the row. */
		public void notifyChanged() {
			AppUtils.runOnMainThread(() -> fragment.refreshEntry(this));
		}

		/** Shows a spinner on the row while a subfolder is being made. */
		public void setLoading(boolean loading) {
			this.loading = loading;
			notifyChanged();
		}

		/** Asks for a name and makes a subfolder of that name. */
		public class CreateFolderAction extends Dialogs {
			public CreateFolderAction(Fragment fragment) {
				super(fragment, R.string.new_folder, 2131165622);
			}

			@Override
			public void run() {
				FolderItem.this.notifyChanged();
				Dialogs.showTextEnterDialog(this, fragment.getParentFragmentManager(), new TextEnterCallback() {
					@Override
					public void onResult(String value) {
						new FolderCreateTask(getApp(), FolderItem.this, value, !getFolder().getAccount().isRoot());
					}

					@Override
					public boolean isValid(CharSequence value) {
						return value.length() > 0 && getFolder().findChild(value.toString()) == null;
					}
				}, null, "", 16384);
			}
		}
	}

	/** Starts the node's work: mail check of a local folder's account, sync of a folder, connection of an account. */
	public class SyncItem extends ActionItemBar.RunnableItem {
		public final Fragment fragment;

		public SyncItem(Fragment fragment) {
			super(R.string.refresh, R.drawable.ic_action_refresh);
			this.fragment = fragment;
		}

		@Override
		public void run() {
			Folder f = Folder.this;
			if (f instanceof Folder2 && ((Folder2) f).isNonSynced() && f.getAccount() instanceof Account)
				((Account) f.getAccount()).checkMail(true);
			else
				f.setExpanded(true);
		}
	}

	/** Stops the work running on the node and below it. */
	public class StopItem extends ActionItemBar.RunnableItem {
		public final Fragment fragment;

		public StopItem(Fragment fragment) {
			super(2131820640, 2131165370);
			this.fragment = fragment;
		}

		@Override
		public void run() {
			cancelTasks();
		}
	}

	/**
	 * Holder of a folder or account row. A row's subtitle is its task's title; with none, the
	 * status text that setStatusText gives.
	 */
	public static class ViewHolder extends TreeNode.TreeNodeHolder {
		public ViewHolder(ViewGroup parent) {
			super(parent);
		}

		@Override
		public void bind(ListItem item) {
			bindItem(item);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode item) {
			bindNode(item);
		}

		public void bindNode(TreeNode.CheckableTreeNode item) {
			bindItem(item);
		}

		public void bindItem(ListItem item) {
			bindRow(item);
		}

		public void bindFolderItem(Folder2.FolderItem item) {
			bindRow(item);
		}

		private void bindRow(ListItem item) {
			super.bindState((TreeNode.CheckableTreeNode) item);
			if (item instanceof FolderItem && ((FolderItem) item).loading)
				setProgressIcon(-1);
		}

		@Override
		public void setSubtitle2(CharSequence text) {
			setStatusText(text);
		}

		public void setStatusText(CharSequence text) {
			super.setSubtitle2(text);
		}
	}
}
