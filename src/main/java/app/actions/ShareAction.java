package app.actions;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class ShareAction extends ActionItemBar.RunnableItem {
	private final Activity activity;
	private final List items = new ArrayList<>();

	public ShareAction(Activity activity, List items) {
		super(2131821145, 2131165455);
		this.activity = activity;
		// Items are copied, so later changes to the caller's list do not affect the share.
		this.items.addAll(items);
	}

	private static String mimeTypeOf(ListItem.FileSource item) {
		String res = item.getMimeType();
		// An item without a mime type is shared as any type.
		if (res == null)
			res = "*/*";
		return res;
	}

	private void shareSingle() {
		ListItem item = (ListItem) items.get(0);
		// A single item that is not a file source shares nothing.
		if (!(item instanceof ListItem.FileSource))
			return;

		ListItem.FileSource fs = (ListItem.FileSource) item;

		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fs.getUri());
		shareIntent.setType(mimeTypeOf(fs));

		String caption = activity.getString(2131821145);
		String fileName = fs.getFileName();
		if (!TextUtils.isEmpty(fileName))
			caption += " " + fileName;

		startChooser(activity, shareIntent, caption);
	}

	private static void startActivitySafely(Activity activity, Intent intent) {
		try {
			// Without a matching activity the exception is printed and nothing else happens.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void startChooser(Activity activity, Intent intent, CharSequence title) {
		Intent chooser = Intent.createChooser(intent, title);
		startActivitySafely(activity, chooser);
	}

	@Override
	public void run() {
		// An empty list falls through to the multiple-share path with no URIs and no type set.
		if (items.size() == 1) {
			shareSingle();
			return;
		}

		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

		String mimeType = null;
		ArrayList<Uri> uris = new ArrayList<>();
		for (Object o : items) {
			ListItem item = (ListItem) o;
			if (!(item instanceof ListItem.FileSource))
				continue;
			ListItem.FileSource fs = (ListItem.FileSource) item;

			// use a common mime type only if all shared files have the same one
			if (uris.isEmpty())
				mimeType = mimeTypeOf(fs);
			else if (mimeType != null) {
				if (!mimeType.equals(mimeTypeOf(fs)))
					mimeType = null;
			}

			shareIntent.setType(mimeType != null ? mimeType : "*/*");

			uris.add(fs.getUri());
		}

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		final String caption = activity.getString(2131821145);
		startChooser(activity, shareIntent, caption);
	}
}
