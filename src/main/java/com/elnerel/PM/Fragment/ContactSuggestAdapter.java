/*
 * Builds email autocomplete suggestions for a text field from the platform contacts provider and
 * shows them in a list. A ContactFilter first queries the default email filter and groups the rows
 * it accepts in a ContactBuilder, which lives in the builder field that getCount, getItem and
 * getView read. When fewer than ten distinct addresses come back, it reads the provider's
 * directory list and starts one DirectoryFilter per directory. Each of those appends its rows to
 * the same builder only if the typed text has not changed since. Photos are fetched through a
 * small shared LRU cache, and loadContact resolves one contact Uri outside the filtering path.
 */
package com.elnerel.PM.Fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerel.PM.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ContactSuggestAdapter extends BaseAdapter implements Filterable {
	private final LayoutInflater inflater;
	private final ContentResolver resolver;
	private final AccountFilter accountFilter;
	private final Set<String> knownAddresses;
	/**
	 * Shared by every filter run and background photo load, so a thumbnail fetched once is reused
	 * across queries.
	 */
	private final PhotoCache photoCache = new PhotoCache();
	/**
	 * Holds the text of the last main filter result that was published; directory filters compare
	 * against it to drop stale results.
	 */
	private CharSequence constraint;
	/**
	 * Null until the first main filter result is published, which is why getCount guards it.
	 */
	private ContactBuilder builder;
	/**
	 * Nothing in this class assigns it, so it stays null unless set elsewhere in the class, and
	 * then neither primary-directory ordering nor the account query parameter applies.
	 */
	private String accountName;
	static final String[] CONTACT_PROJECTION = new String[] {
			Email.DISPLAY_NAME, Email.ADDRESS, Email.CONTACT_ID,
			Email.PHOTO_THUMBNAIL_URI, Contacts.DISPLAY_NAME_SOURCE
	};

	static class PhotoCache extends LruCache<String, byte[]> {
		PhotoCache() {
			// LruCache counts entries by default, so this holds the 20 most recently used photo
			// blobs keyed by photo Uri.
			super(20);
		}
	}

	private static final Uri DIRECTORIES_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "directories");
	private static final String[] DIRECTORY_PROJECTION = new String [] {
			ContactsContract.Directory._ID,
			ContactsContract.Directory.ACCOUNT_NAME
	};

	interface AccountFilter {
		boolean accepts(String address);
	}

	ContactSuggestAdapter(Context context,
						  AccountFilter accountFilter,
						  Set<String> knownAddresses) {
		this.accountFilter = accountFilter;
		this.knownAddresses = knownAddresses;
		resolver = context.getContentResolver();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns a part built from the first row only, or null when the query yields no cursor or no
	 * rows; the contact carries a null query.
	 */
	static MessageBodyPart loadContact(Context ctx, Uri uri) {
		Cursor cursor = ctx.getContentResolver().query(uri, CONTACT_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Contact contact = new Contact(cursor, null);
					return resolveContact(ctx, contact);
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	private static MessageBodyPart resolveContact(Context ctx, Contact contact) {
		// Loads the blob directly, without the cache, and only when a photo Uri exists and nothing
		// is loaded yet.
		if (contact.getPhoto() == null && contact.getPhotoUri() != null) {
			contact.loadPhoto(ctx.getContentResolver());
		}
		return new MessageBodyPart(contact.displayName, contact.address, contact.contactId, contact.query, contact.getPhoto());
	}


	@Override
	public int getCount() {
		return builder == null ? 0 : (builder.contacts == null ? 0 : builder.contacts.size());
	}

	@Override
	public Contact getItem(int position) {
		// Assumes a result has been published; with a null builder this throws, so callers must
		// stay within getCount.
		return builder.contacts.get(position);
	}

	MessageBodyPart getContactAt(Context ctx, int position) {
		Contact contact = getItem(position);
		return resolveContact(ctx, contact);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = getItem(position);
		String name = contact.displayName;
		String address = contact.address;
		// When a row has no distinct name, the address moves to the top line; for a photo row the
		// second line is cleared so it is not shown twice, while rows without a photo hide the
		// name line anyway.
		if (TextUtils.isEmpty(name) || TextUtils.equals(name, address)) {
			if (contact.showPhoto) {
				name = address;
				address = null;
			} else {
				name = address;
			}
		}

		View view;
		if (convertView != null)
			view = convertView;
		else
			view = inflater.inflate(R.layout.suggest_contact, parent, false);

		TextView nameView = (TextView)view.findViewById(R.id.name);
		nameView.setText(name);

		TextView addressView = (TextView)view.findViewById(R.id.address);
		if (!TextUtils.isEmpty(address))
			addressView.setText(address);
		else
			addressView.setText(null);

		ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnail);
		if (contact.showPhoto) {
			nameView.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.VISIBLE);
			byte[] photo = contact.getPhoto();
			if (photo == null) {
				thumbnailView.setImageResource(R.drawable.ic_contact);
			} else {
				Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length);
				thumbnailView.setImageBitmap(bm);
			}
		} else {
			nameView.setVisibility(View.GONE);
			thumbnailView.setVisibility(View.INVISIBLE);
		}

		// The lookup lower-cases with Locale.US, so the set must hold lower-case addresses for a
		// match.
		boolean isKnown = contact.address == null ? false : knownAddresses.contains(contact.address.toLowerCase(Locale.US));
		View knownAddress = view.findViewById(R.id.known_address);
		knownAddress.setVisibility(isKnown ? View.VISIBLE : View.GONE);

		return view;
	}

	@Override
	public Filter getFilter() {
		return new ContactFilter();
	}

	private Cursor queryFilter(CharSequence constraint, int limit, Long directoryId) {
		Uri.Builder builder = Email.CONTENT_FILTER_URI.buildUpon();
		// The constraint becomes a path segment, and the limit is over-fetched by five; for
		// example a limit of 10 asks the provider for 15 rows.
		builder.appendPath(constraint.toString());
		builder.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(limit + 5));
		if (directoryId != null)
			builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId));
		if (accountName != null)
			builder.appendQueryParameter(ContactsContract.PRIMARY_ACCOUNT_NAME, accountName);

		return resolver.query(builder.build(), CONTACT_PROJECTION, null, null, null);
	}

	/**
	 * Directory ids 0 and 1 are dropped, and a directory whose account name equals accountName is
	 * moved to the front; with ids 0, 1, 4, 7 where 7 is the primary, the result is 7 then 4.
	 */
	private DirectoryList readDirectories(Cursor cursor) {
		Directory primary = null;
		DirectoryList directories = new DirectoryList();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			// skip directory ids 0 and 1
			if (id == 0L || id == 1L)
				continue;
			Directory dir = new Directory(id);
			String accountName = cursor.getString(1);
			if (this.accountName != null && this.accountName.equals(accountName))
				primary = dir;
			else
				directories.add(dir);
		}
		if (primary != null)
			directories.add(0, primary);
		return directories;
	}

	private static class DirectoryList extends ArrayList<Directory> {
	}

	private static class Directory {
		final long id;
		DirectoryFilter filter;

		Directory(long id) {
			this.id = id;
		}
	}

	private static class ContactList extends ArrayList<Contact> {
	}

	static class Contact {
		final String displayName;
		final String address;
		final long contactId;
		final CharSequence query;
		boolean showPhoto;

		private final String photoUri;
		private byte[] photo;

		Contact(Cursor cursor, CharSequence query) {
			this.query = query;
			String name = cursor.getString(0);
			address = cursor.getString(1);
			contactId = cursor.getLong(2);
			photoUri = cursor.getString(3);
			// The name is discarded and the address used whenever the name source value is 20 or
			// below.
			displayName = pickDisplayName(cursor.getInt(4), name, address);
		}

		private static String pickDisplayName(int source, String name, String address) {
			return source <= 20 ? address : name;
		}

		byte[] getPhoto() {
			return photo;
		}

		String getPhotoUri() {
			return photoUri;
		}

		/**
		 * Returns true only when a non-null blob was read; a missing row or an unparsable cursor
		 * leaves photo unchanged or null.
		 */
		synchronized boolean loadPhoto(ContentResolver resolver) {
			Cursor cursor = resolver.query(Uri.parse(photoUri),
					new String[] { Photo.PHOTO }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						photo = cursor.getBlob(0);
						if (photo != null)
							return true;
					}
				} finally {
					cursor.close();
				}
			}
			return false;
		}

		/**
		 * Skips rows without a photo Uri, already loaded, or not meant to show a photo. A cache
		 * hit fills the photo but returns false, so true means a new provider fetch, which callers
		 * use to decide whether to refresh the list.
		 */
		synchronized boolean loadPhotoCached(ContentResolver resolver, PhotoCache cache) {
			if (photoUri == null || photo != null || !showPhoto)
				return false;

			photo = cache.get(photoUri);
			if (photo == null && loadPhoto(resolver)) {
				cache.put(photoUri, photo);
				return true;
			}
			return false;
		}
	}

	private static class ContactBuilder {
		/**
		 * Despite the name, the key is the contact id, and the LinkedHashMap keeps groups in the
		 * order their first row arrived.
		 */
		private final HashMap<Long, ContactList> contactsByDirectory = new LinkedHashMap<>();
		private final ContactList fallback = new ContactList();
		private final Set<String> seenAddresses = new HashSet<>();
		ContactList contacts;

		/**
		 * Whole groups are added before the size check, so the result can pass ten (groups of 6
		 * and 7 give 13), while fallback rows stop at exactly ten.
		 */
		void selectContacts() {
			contacts = new ContactList();
			for (Map.Entry<Long, ContactList> entry : contactsByDirectory.entrySet()) {
				for (Contact contact : entry.getValue()) {
					contacts.add(contact);
				}
				if (contacts.size() >= 10)
					return;
			}

			if (contacts.size() < 10) {
				for (Contact contact : fallback) {
					contacts.add(contact);
					if (contacts.size() >= 10)
						return;
				}
			}
		}

		int getSeenCount() {
			return seenAddresses.size();
		}

		void addContact(Contact contact, boolean groupByDirectory) {
			// Duplicate addresses are dropped by exact string match, so case variants count as
			// different. The first row of a contact id shows a photo; later rows of the same id
			// become photo-less continuation rows under it.
			if (!TextUtils.isEmpty(contact.address) && seenAddresses.add(contact.address)) {
				contact.showPhoto = true;
				ContactList contacts = groupByDirectory ? contactsByDirectory.get(contact.contactId) : null;
				if (contacts == null) {
					if (groupByDirectory) {
						contacts = new ContactList();
						contactsByDirectory.put(contact.contactId, contacts);
					} else {
						contacts = fallback;
					}
				} else {
					contact.showPhoto = false;
				}

				contacts.add(contact);
			}
		}
	}

	private final class ContactFilter extends Filter {
		private static final int MAX_FILTER_RESULTS = 10;
		private static final int OVERFETCH_RESULTS = 5;

		@Override
		public CharSequence convertResultToString(Object arg0) {
			// No text is produced when a suggestion is chosen; selection must be handled through
			// getContactAt.
			return null;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (!TextUtils.isEmpty(constraint)) {
				Cursor mainCursor = null;
				Cursor directoryCursor = null;
				try {
					mainCursor = queryFilter(constraint, MAX_FILTER_RESULTS, null);
					if (mainCursor != null) {
						ContactBuilder builder = new ContactBuilder();
						DirectoryList directories = null;

						int count = 0;
						while (mainCursor.moveToNext()) {
							Contact contact = new Contact(mainCursor, constraint);
							// Rejected rows do not count toward the 15-row cap, so up to 15
							// accepted rows are read.
							if (!accountFilter.accepts(contact.address))
								continue;

							builder.addContact(contact, true);
							if (++count == MAX_FILTER_RESULTS + OVERFETCH_RESULTS)
								break;
						}

						builder.selectContacts();

						for (Contact contact : builder.contacts) {
							contact.loadPhotoCached(resolver, photoCache);
						}

						// Example: 4 distinct addresses leave 6, so each directory filter is
						// limited to 6 rows (11 requested); 10 or more seen gives zero or less and
						// skips directories.
						int remainingCount = MAX_FILTER_RESULTS - builder.getSeenCount();
						if (remainingCount > 0) {
							try {
								directoryCursor = resolver.query(DIRECTORIES_URI, DIRECTORY_PROJECTION, null, null, null);
								directories = readDirectories(directoryCursor);
							} finally {
								if (directoryCursor != null) {
									directoryCursor.close();
									directoryCursor = null;
								}
							}
						}
						results.values = new FilterOutcome(builder, directories, remainingCount);
						// The count only marks that values is set; publishResults reads values,
						// not count.
						results.count = 1;
					}
				} finally {
					if (mainCursor != null)
						mainCursor.close();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Recorded even for empty results, so pending directory results for an older text are
			// discarded.
			ContactSuggestAdapter.this.constraint = constraint;
			if (results.values != null) {
				FilterOutcome outcome = (FilterOutcome)results.values;
				builder = outcome.builder;
				notifyDataSetChanged();
				// Directory searches start only after the main rows are shown, and each runs on
				// its own Filter thread.
				if (outcome.directories != null && !outcome.directories.isEmpty())
					filterDirectories(constraint, outcome.directories, outcome.remaining);
			}
		}

		private static class FilterOutcome {
			final ContactBuilder builder;
			final DirectoryList directories;
			final int remaining;

			FilterOutcome(ContactBuilder builder, DirectoryList directories, int remaining) {
				this.builder = builder;
				this.directories = directories;
				this.remaining = remaining;
			}
		}
	}

	private final class DirectoryFilter extends Filter {
		private final Directory directory;
		private int limit;

		DirectoryFilter(Directory directory) {
			this.directory = directory;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (!TextUtils.isEmpty(constraint)) {
				Cursor cursor = null;
				ContactList contacts = new ContactList();
				try {
					cursor = queryFilter(constraint, limit, directory.id);
					if (cursor != null) {
						int count = 0;
						while (cursor.moveToNext()) {
							contacts.add(new Contact(cursor, constraint));
							if (++count == limit)
								break;
						}
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}

				if (!contacts.isEmpty()) {
					results.values = contacts;
					results.count = 1;
				}
			}
			return results;
		}

		void setLimit(int limit) {
			this.limit = limit;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Results for text that is no longer current are ignored, so a slow directory cannot
			// add rows for an earlier query.
			if (TextUtils.equals(constraint, ContactSuggestAdapter.this.constraint)) {
				ContactList contacts = (ContactList)results.values;
				if (contacts != null) {
					for (Contact contact : contacts) {
						if (accountFilter.accepts(contact.address))
							builder.addContact(contact, false);
					}
					builder.selectContacts();
					// Captured before the background task runs, so later selectContacts calls
					// replace builder.contacts without affecting this iteration.
					final ContactList selected = builder.contacts;
					new app.util.BackgroundTask("Load photo") {
						boolean changed;

						@Override
						protected void doInBackground2() {
							for (Contact contact : selected) {
								changed |= contact.loadPhotoCached(resolver, photoCache);
							}
						}

						@Override
						protected void onPostExecute() {
							if (changed)
								notifyDataSetChanged();
						}
					}.execute2();
					// Shows the new rows at once with placeholder icons; the task above refreshes
					// again only if it fetched a new photo.
					notifyDataSetChanged();
				}
			}
		}

	}

	private void filterDirectories(CharSequence constraint, DirectoryList directories, int remaining) {
		for (Directory dir : directories) {
			// A Directory created by readDirectories starts without a filter, so one is created
			// before its limit is set.
			if (dir.filter == null)
				dir.filter = new DirectoryFilter(dir);
			dir.filter.setLimit(remaining);
			dir.filter.filter(constraint);
		}
	}

}
