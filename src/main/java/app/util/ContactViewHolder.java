/*
 * Fills a row's name, address and photo views for one EmailAddress, looking the address up in the
 * device contacts. The public constructor shows provider data when a contact matches, otherwise
 * the address's own name and a default icon. It then sets a tap to open a popup of copy and
 * contact actions, and a long press to open the quick contact card. The action items each hold
 * this holder and call back into copyToClipboard, createContact or showQuickContact. contactId
 * stays 0 when no contact matched, which decides whether the menu offers showing or creating a
 * contact.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;

public class ContactViewHolder {

    /**
     * Result of queryContactByEmail; photo stays null when there is no thumbnail URI, no blob, or
     * the bytes do not decode.
     */
    public static class ContactMatch {

        public long contactId;
        public Bitmap photo;
        public String displayName;
    }

    public final Context context;
    public final EmailAddress contact;
    /**
     * 0 until loadContactDetails finds a match; a non-zero value enables the quick contact paths.
     */
    public long contactId;
    protected final View itemView;
    protected TextView nameView;
    protected TextView emailView;
    protected ImageView photoView;

    /**
     * Binds views only; unlike the public constructor it loads no details and sets no click
     * listeners.
     */
    protected ContactViewHolder(Context context, View itemView, EmailAddress contact, boolean x) {
        this.context = context;
        this.itemView = itemView;
        this.contact = contact;
        bindViews();
    }

    private void bindViews() {
        nameView = (TextView)itemView.findViewById(2131296668);
        emailView = (TextView)itemView.findViewById(2131296492);
        photoView = (ImageView)itemView.findViewById(2131296740);
    }

    /**
     * Copy-name is offered only when the address carries a name, and the last entry shows a known
     * contact or creates one when contactId is 0.
     */
    private void showActionMenu(View anchor) {
        final ActionItemBar.ItemList itemlist = new ActionItemBar.ItemList();
        itemlist.add(new CopyEmailAction(this, 2131820674, 2131165690));
        if (contact.name != null) {
            itemlist.add(new CopyNameAction(this, 2131820675, 2131165690));
        }
        if (contactId != 0) {
            itemlist.add(new QuickContactAction(this, 2131821150, 2131165373));
        } else {
            itemlist.add(new CreateContactAction(this, 2131820589, 2131165374));
        }
        new MenuPopup(context, itemlist, new MenuActionListener(this), anchor).show();
    }

    /**
     * Returns true even when there is no contact to show, so the long press is always consumed.
     */
    private boolean handleLongClick(View view) {
        if (contactId != 0)
            showQuickContact();
        return true;
    }

    public static ContactMatch queryContactByEmail(Context context, String address) {
        final String[] projection = new String[]{"contact_id", "photo_thumb_uri", "display_name"};
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            // Case-insensitive match on the address; a query that throws is logged and yields
            // null.
            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, "data1=? COLLATE NOCASE", new String[]{address}, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (cursor != null) {
            try {
                // When several contacts share the address, only the first row is used.
                if (cursor.moveToFirst()) {
                    final ContactMatch contact = new ContactMatch();
                    contact.contactId = cursor.getLong(0);
                    final String uri = cursor.getString(1);
                    if (uri != null) {
                        // A second query reads the photo blob behind the thumbnail URI; each
                        // cursor is closed in its own finally block.
                        final Cursor photoCursor = resolver.query(Uri.parse(uri), new String[]{"data15"}, null, null, null);
                        if (photoCursor != null) {
                            try {
                                if (photoCursor.moveToFirst()) {
                                    final byte[] photo = photoCursor.getBlob(0);
                                    if (photo != null) {
                                        contact.photo = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                                    }
                                }
                            } finally {
                                photoCursor.close();
                            }
                        }
                    }
                    contact.displayName = cursor.getString(2);
                    return contact;
                }
                return null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public void createContact() {
        // Asks the contacts app to show or create an entry for this address, adding the name when
        // known; a failure to start it is only logged.
        final Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
        intent.setData(Uri.parse("mailto:" + contact.address));
        if (contact.name != null) {
            intent.putExtra("name", contact.name);
        }
        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void copyToClipboard(boolean copyEmail) {
        final ClipboardManager cb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The name branch is reached only from the copy-name item, which is offered only when a
        // name exists.
        cb.setText(copyEmail ? contact.address : contact.name);
    }

    /**
     * Provider data wins over the address's own name: e.g. own name "Bob" with contact display
     * name "Robert B" shows "Robert B"; with no match or no photo, the default drawable is used.
     */
    protected void loadContactDetails() {
        final Resources res = context.getResources();
        final ContactMatch match = queryContactByEmail(context, contact.address);
        Drawable photo = null;
        String displayName = contact.name;
        if (match != null) {
            contactId = match.contactId;
            if (match.photo != null) {
                photo = new BitmapDrawable(res, match.photo);
            }
            if (match.displayName != null) {
                displayName = match.displayName;
            }
        }
        if (photo == null) {
            photo = ResourcesCompat.getDrawable(res, 2131165373, null);
        }
        photoView.setImageDrawable(photo);
        if (displayName != null) {
            nameView.setText(displayName);
            nameView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the name view's space in the layout.
            nameView.setVisibility(View.INVISIBLE);
        }
        emailView.setVisibility(View.VISIBLE);
        emailView.setText(contact.address);
    }

    public void showQuickContact() {
        // Both callers in this code reach this only when contactId is non-zero.
        final Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try {
            // Anchors the card to the whole row and limits it to email entries; failures are only
            // logged.
            ContactsContract.QuickContact.showQuickContact(context, itemView, contact, 3, new String[]{"vnd.android.cursor.item/email_v2"});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ContactViewHolder(Context context, View itemView, EmailAddress contact) {
        this.context = context;
        this.itemView = itemView;
        this.contact = contact;
        bindViews();
        // A null contact shows just the default icon and gets no listeners, so none of the actions
        // can run on it.
        if (contact == null) {
            nameView.setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
            photoView.setImageResource(2131165373);
            return;
        }
        loadContactDetails();
        itemView.setOnClickListener((View v) -> showActionMenu(v));
        itemView.setOnLongClickListener((View v) -> handleLongClick(v));
    }
}
