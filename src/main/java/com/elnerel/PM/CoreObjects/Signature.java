/*
 * Keeps named HTML signatures and their inline images in the settings database; image rows in
 * signature_images point to a signature by sigId and are matched to the HTML by content id.
 * loadAll builds each Signature from a cursor and reads image metadata with only the blob length,
 * while image bytes are read on demand by SignatureImage.loadData. In the signature list each
 * signature is a checkable folder item whose single child SignatureItem renders the HTML with its
 * images. The folder item's actions rename, edit and remove a signature or attach it to enabled
 * accounts through their signatureId, and removal clears that id on the accounts.
 */
package com.elnerel.PM.CoreObjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrevan.RichTextEditor.RichTextEditor;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.Fragment.ImageSpanHelper;
import com.elnerel.PM.Fragment.SignaturesActivity.SignatureListFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import app.actionbar.ActionItemBar;
import app.actionbar.ActionItemBar.ItemList;
import app.actions.Dialogs;
import app.base.BaseApplication;
import app.base.Utils;
import app.cert.ListItem;
import app.html.HtmlParser;
import app.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Signature extends DbObject {
    /**
     * Order matters: the cursor constructor reads _id, name and text by index 0, 1 and 2.
     */
    private static final String[] SIGNATURE_COLUMNS = new String[]{"_id", "name", "text"};

    public String name, text;
    /**
     * Null, not an empty list, when the signature has no images; findImage and bindItem test for
     * null.
     */
    public ImageList images;

    public final ProfiMailApp app;

    /**
     * Inner class so saveData can read the owning signature's rowId and getDatabase can reach app.
     */
    public class SignatureImage extends DbObject {
        public final String mimeType;
        public int length;
        public String contentId;

        SignatureImage(long rowId, String contentId, String mimeType, int length) {
            this.rowId = rowId;
            this.contentId = contentId;
            this.mimeType = mimeType;
            this.length = length;
        }

        public SignatureImage(String contentId, String mimeType) {
            this.contentId = contentId;
            this.mimeType = mimeType;
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return app.getSettingsDatabase();
        }

        @Override
        public String getTableName() {
            return "signature_images";
        }

        @Override
        public int hashCode() {
            // Mixing length in makes the hash change once image data is saved, which the view
            // holder's cached hash of the image list relies on.
            return super.hashCode() ^ length;
        }

        public byte[] loadData() {
            // Queries by row id with limit 1; returns null when no row exists, which openStream
            // turns into FileNotFoundException.
            Cursor c = getDatabase().query(getTableName(), new String[]{"data"}, "_id=" + rowId, null, null, null, null, "1");
            try {
                if (c.moveToFirst())
                    return c.getBlob(0);

            } finally {
                c.close();
            }
            return null;
        }

        public InputStream openStream() throws IOException {
            byte[] b = loadData();
            if (b == null)
                throw new FileNotFoundException("Not found");

            return new ByteArrayInputStream(b);
        }

        /**
         * Each call inserts a new row and takes its rowId (-1 if SQLite rejects the insert), so
         * the owning signature must already be saved for sigId to hold a real id; length then
         * follows the stored bytes.
         */
        public void saveData(byte[] data) {
            ContentValues cv = new ContentValues();
            cv.put("sigId", Signature.this.rowId);
            cv.put("contentId", contentId);
            cv.put("mimeType", mimeType);
            cv.put("data", data);
            rowId = getDatabase().insert(getTableName(), null, cv);
            length = data.length;
        }
    }

    @SuppressWarnings("serial")
    public static class ImageList extends ArrayList<SignatureImage> {
        public ImageList() {}

        public ImageList(int capacity) {
            super(capacity);
        }
    }

    public Signature(ProfiMailApp app, String text) {
        this.app = app;
        rowId = 0;
        this.text = text;
    }

    /**
     * Reads name and text from the caller's cursor at its current row, then reuses c for a second
     * query listing this signature's images with length(data), so no blob is loaded. The caller's
     * cursor stays open for the caller to advance and close.
     */
    private Signature(ProfiMailApp app, Cursor c) {
        this.app = app;
        rowId = c.getLong(0);
        name = c.getString(1);
        text = c.getString(2);

        c = getDatabase().query("signature_images",
                new String[]{"_id", "contentId", "mimeType", "length(data)"},
                "sigId=" + rowId, null, null, null, null);

        // images remains null when no image rows exist.
        if (c.moveToFirst()) {
            images = new ImageList(c.getCount());
            do {
                long imgId = c.getLong(0);
                String contentId = c.getString(1);
                String mimeType = c.getString(2);
                int length = c.getInt(3);
                SignatureImage im = new SignatureImage(imgId, contentId, mimeType, length);
                images.add(im);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Each call inserts a new row and sets sig.rowId to it.
     */
    static void saveSignature(Signature sig) {
        sig.insertRow();
    }

    /**
     * Builds the promotional signature from two assets: the HTML, whose format placeholder
     * receives the image's generated content id, and the PNG, read fully into memory. The database
     * writes are posted to the main handler, signature first so the image row gets a real sigId.
     * Any IOException quietly aborts the whole thing, and no signature is created.
     */
    public static void createDefaultSignature(final ProfiMailApp app) {
        try {
            String htmlText;
            try (InputStream hin = app.getResources().getAssets().open("default_signature.html")) {
                htmlText = Utils.readString(hin);
            }
            // The cast selects the String constructor; a bare null would also match the private
            // Cursor one and not compile.
            final Signature sig = new Signature(app, (String)null);
            final SignatureImage im = sig.new SignatureImage(AppUtils.makeUniqueId("signature.example"), "image/png");

            sig.text = String.format(htmlText, im.contentId);
            sig.name = "Promotional signature";

            sig.images = new Signature.ImageList(1);
            sig.images.add(im);

            InputStream in = app.getResources().getAssets().open("signature.png");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Copies in 16 KiB chunks until read returns -1 at end of stream.
            byte[] tmp = new byte[16 * 1024];
            try {
                for (;;) {
                    int n = in.read(tmp, 0, tmp.length);
                    if (n == -1)
                        break;
                    bo.write(tmp, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] imgData = bo.toByteArray();

            BaseApplication.mainHandler.post(() -> {
                Signature.saveSignature(sig);
                im.saveData(imgData);
            });
        } catch (IOException e) {
            // Ignore error
        }
    }

    /**
     * Finds the promotional signature by its fixed name and returns 0 when none exists; 0 is also
     * the rowId of an unsaved signature and the signatureId of an account without one.
     */
    public static long getPromotionalSignatureId(ProfiMailApp app) {
        SQLiteDatabase db = app.getSettingsDatabase();

        Cursor c = db.query("signatures", DbUtils.ID_COLUMNS, "name=?", new String[]{"Promotional signature"}, null, null, null, "1");
        try {
            if (!c.moveToFirst())
                return 0;

            return c.getLong(0);

        } finally {
            c.close();
        }
    }

    /**
     * Loads every signature with its image metadata, giving an empty list for an empty table;
     * capacity is sized to the row count and trimmed afterwards.
     */
    public static List<Signature> loadAll(ProfiMailApp app) {
        SQLiteDatabase db = app.getSettingsDatabase();

        ArrayList<Signature> out = new ArrayList<>();
        Cursor c = db.query("signatures", SIGNATURE_COLUMNS, null, null, null, null, null);
        if (c.moveToFirst()) {
            out.ensureCapacity(c.getCount());
            do {
                Signature sig = new Signature(app, c);
                out.add(sig);
            } while (c.moveToNext());
        }
        c.close();
        out.trimToSize();
        return out;
    }

    private void insertRow() {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("text", text);
        rowId = getDatabase().insert("signatures", null, cv);
    }

    /**
     * Removes the image rows and the signature row in one transaction, so a failure leaves both in
     * place.
     */
    @Override
    public void delete2() {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();
        try {
            db.delete("signature_images", "sigId=" + rowId, null);
            super.delete2();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        return app.getSettingsDatabase();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only with the same rowId, name and text; two unsaved signatures both have rowId 0
        // and so compare by name and text.
        if (!(o instanceof Signature))
            return false;

        Signature sig = (Signature) o;
        return (rowId == sig.rowId)
                && name.equals(sig.name)
                && text.equals(sig.text);
    }

    @Override
    protected String getTableName() {
        return "signatures";
    }

    /**
     * Linear search by content id; null when there are no images or none matches.
     */
    public SignatureImage findImage(String contentId) {
        if (images != null) {

            for (SignatureImage image : images) {
                if (image.contentId.equals(contentId))
                    return image;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return name +'\n' + text;
    }

    public void setText(String text) {
        setString("text", text);
    }

    /**
     * Renders one signature's HTML into a TextView and serves its inline images from the database
     * through the ImageSpanCallback methods.
     */
    private static final class SignatureViewHolder extends ListItem.ViewHolder implements ImageSpanHelper.ImageSpanCallback {
        private final TextView textView;
        private final ImageSpanHelper imageLoader;

        /**
         * cachedHash and cachedName (the last rendered text) let bindItem skip parsing when a
         * rebind brings nothing new.
         */
        private int cachedHash;
        private String cachedName;

        SignatureViewHolder(ViewGroup parent) {
            super(parent);
            textView = parent.findViewById(R.id.signatureText);
            imageLoader = new ImageSpanHelper(getContext2());
        }

        @Override
        public void bind(ListItem item) {
            bindItem((SignatureItem)item);
        }

        @Override
        public InputStream openStream(String contentId) throws IOException {
            // Resolves the content id against the signature bound now, failing with
            // FileNotFoundException when it has no such image.
            Signature sig = ((SignatureItem)item).getValue();
            SignatureImage image = sig.findImage(contentId);
            if (image == null)
                throw new FileNotFoundException();
            return image.openStream();
        }

        @Override
        public void onImageLoaded(ImageSpan s) {
            // Setting the same text again makes the TextView redraw so the loaded image appears.
            textView.setText(textView.getText());
        }

        @Override
        public void onImageSizeChanged(ImageSpan s, int w, int h) {
        }

        public void bindItem(SignatureItem item) {
            // Computed before super.bind, which replaces this.item.
            boolean changed = item != this.item;
            super.bind(item);
            Signature sig = item.getValue();
            // 0 stands for no images; because SignatureImage.hashCode folds in length, saving
            // image data changes this value.
            int h = sig.images == null ? 0 : sig.images.hashCode();
            // re-render only when the item, its text or its images changed
            if (changed || !sig.text.equals(cachedName) || h != cachedHash) {
                cachedHash = h;
                cachedName = sig.text;
                HtmlParser parser = new HtmlParser(cachedName);
                parser.context = textView.getContext();
                parser.textSizeDp = RichTextEditor.getTextSizeDp(textView);
                parser.imageSpanFactory = imageLoader;
                SpannableStringBuilder s = parser.parse();
                textView.setText(s);
                // Starts loading the image spans the parser created, with this holder supplying
                // streams through openStream and receiving onImageLoaded.
                ImageSpanHelper.startImageLoads(getContext2(), s, this);
            }
        }
    }

    private static class SignatureFolderViewHolder extends TreeNode.TreeNodeHolder {
        SignatureFolderViewHolder(ViewGroup parent) {
            super(parent);
            contentView = null;
        }
    }

    /**
     * List entry for one signature as a checkable tree node; its only child is the SignatureItem
     * that shows the content.
     */
    public class SignatureFolderItem extends TreeNode.CheckableTreeNode {
        @Override
        public Signature getValue() {
            return Signature.this;
        }

        @Override
        public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
            return new SignatureFolderViewHolder(parent);
        }

        @Override
        public ItemList getFragmentInfo(Fragment fragment) {
            return buildActions((SignatureListFragment)fragment, this);
        }

        /**
         * The edit action is built on the fragment as its inner class, while rename and remove
         * take the fragment and this item.
         */
        private ItemList buildActions(SignatureListFragment fragment, ListItem item) {
            ItemList oi = new ItemList();
            oi.add(new RenameSignatureAction(fragment, item));
            oi.add(fragment.new EditSignatureAction((Signature) item.getValue()));
            oi.add(new RemoveSignatureAction(fragment, item));

            ProfiMailApp app = fragment.getApp();
            oi.add(new ActionItemBar.SubmenuItem(R.string.attachToAccounts, R.drawable.ic_settings_white_24dp) {
                @Override
                public ItemList getSubmenu() {
                    ItemList list = new ItemList();

                    app.loadAccounts();
                    for (Account acc : (List<Account>) app.accounts) {
                        if (acc.enabled)
                            list.add(new SignatureAttachmentItem(acc));
                    }
                    return list;
                }
            });
            return oi;
        }

        @Override
        public CharSequence getTitle() {
            return name;
        }

        @Override
        public int getViewType() {
            return R.layout.signature_folder_entry;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public byte getTypeCode() {
            return 0;
        }

        @Override
        public Iterator iterateChildren() {
            // A new SignatureItem on each call, always exactly one child.
            return Collections.singleton(new SignatureItem()).iterator();
        }

        private class SignatureAttachmentItem extends ActionItemBar.CheckableItem {
            private final Account account;

            /**
             * The box ends up checked only when the account's signatureId equals this signature's
             * rowId, since the second assignment to checked replaces the first.
             */
            SignatureAttachmentItem(Account acc) {
                super(acc.name, 0);
                account = acc;
                dismissOnClick = false;
                checked = acc.isSignatureEnabled();
                checked = (acc.signatureId == Signature.this.rowId);
            }

            @Override
            protected void onCheckedChanged(boolean v) {
                account.signatureId = checked ? Signature.this.rowId : 0;
                AppUtils.runInBackground(this::saveSignatureSetting);
            }

            private void saveSignatureSetting() {
                account.setLong("signature", account.signatureId);
            }
        }
    }

    /**
     * Child row showing the signature's content, with no title and type code 1 against the folder
     * item's 0.
     */
    public class SignatureItem extends ListItem {
        @Override
        public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
            return new SignatureViewHolder(parent);
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public Signature getValue() {
            return Signature.this;
        }

        @Override
        public int getViewType() {
            return R.layout.signature_entry;
        }

        @Override
        public byte getTypeCode() {
            return 1;
        }
    }

    public static class InsertSignatureAction extends Dialogs {
        public InsertSignatureAction(SignatureListFragment fragment) {
            super(fragment, R.string.insertSignature, R.drawable.ic_add_box_white_24dp);
        }

        /**
         * Creates and saves the signature on the calling thread, then shows it at the end of the
         * list, expanded and selected, with all other entries collapsed.
         */
        static void createAndAdd(ProfiMailApp app, SignatureListFragment fragment, String name) {
            addSignature(app, fragment, name);
        }

        private static void addSignature(ProfiMailApp app, SignatureListFragment fragment, String name) {
            // The constructor's string becomes text, so the new signature's text starts out equal
            // to its name.
            Signature sig = new Signature(app, name);
            sig.name = name;
            Signature.saveSignature(sig);

            SignatureFolderItem item = sig.new SignatureFolderItem();
            fragment.setAllExpanded(false);
            // Read before the add, so pos is the new item's index.
            int pos = fragment.entries.size();
            fragment.entries.add(item);
            fragment.expandFolder(item);
            fragment.notifyDataChanged();
            fragment.getListView().setSelection(pos);
            fragment.selectSignature(sig, true);
        }

        @Override
        public void run() {
            // Asks for a name: isValid rejects empty input and setMaxLength caps it at 24
            // characters.
            showTextEnterDialog(this, ((SignatureListFragment)fragment).getParentFragmentManager(),
                new TextEnterCallback() {
                    @Override
                    public void onResult(String res) {
                        createAndAdd(getApp(), (SignatureListFragment) fragment, res);
                    }

                    @Override
                    public boolean isValid(CharSequence text) {
                        return text.length() > 0;
                    }
                },
            getApp().getString(R.string.signatureName), null, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .setMaxLength(24);
        }
    }

    private static class RenameSignatureAction extends Dialogs {
        private final ListItem item;

        RenameSignatureAction(Fragment fragment, ListItem item) {
            super(fragment, R.string.renameSignature, R.drawable.ic_label_outline_white_24dp);
            this.item = item;
        }

        static void rename(final Signature signature, String name) {
            renameNow(signature, name);
        }

        /**
         * Updates the field at once for the UI and writes the name column in the background.
         */
        private static void renameNow(final Signature signature, String name) {
            signature.name = name;
            AppUtils.runInBackground(() -> signature.setString("name", signature.name));
        }

        @Override
        public void run() {
            // oldName prefills the dialog, which has no title; the same rules as for a new name
            // apply (non-empty, 24 characters at most).
            final Signature signature = (Signature) item.getValue();
            final String oldName = signature.name;

            Dialogs.showTextEnterDialog(this, fragment.getParentFragmentManager(),
                new TextEnterCallback() {
                    @Override
                    public void onResult(String res) {
                        rename(signature, res);
                    }

                    @Override
                    public boolean isValid(CharSequence text) {
                        return text.length() > 0;
                    }
                },
            null, oldName, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .setMaxLength(24);
        }
    }

    private static class RemoveSignatureAction extends Dialogs {
        private final ListItem item;

        RemoveSignatureAction(SignatureListFragment fragment, ListItem item) {
            super(fragment, R.string.removeSignature, R.drawable.ic_delete_white_24dp);
            this.item = item;
        }

        /**
         * Cancels any pending undo before removing the entry from the list, then deletes from the
         * database in the background.
         */
        private void confirmRemove() {
            ((SignatureListFragment)fragment).cancelPendingUndo();
            ((SignatureListFragment)fragment).removeEntry(item);
            final Signature sig = (Signature) item.getValue();
            AppUtils.runInBackground(() -> deleteSignature(sig));
        }

        /**
         * Sets signature to 0 on every account that uses this one and deletes it, all inside one
         * transaction on the settings database; delete2 begins its own transaction on the
         * signature's database within it.
         */
        private void deleteSignature(Signature sig) {
            SQLiteDatabase db = getApp().getSettingsDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("signature", 0);
                db.update("accounts", cv, "signature=" + sig.rowId, null);
                sig.delete2();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void run() {
            // Asks for confirmation with the signature's name in the message; confirmRemove is the
            // callback passed for the confirming button.
            showOkCancelDialog(((SignatureListFragment)fragment).getParentFragmentManager(),
                    this::confirmRemove,
                    ((SignatureListFragment)fragment).getString(R.string.confirmSignatureRemoval, ((SignatureFolderItem)item).getValue().name))
                    .setButtonText(R.string.removeSignatureButton);
        }
    }
}
