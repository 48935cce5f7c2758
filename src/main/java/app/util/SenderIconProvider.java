/*
 * Supplies a sender icon for each mail message through a small LRU cache, where a cache miss calls
 * create to build the icon for the key. One variant keys the cache by the message folder, another
 * by the sender address looked up in contacts, and the favicon variant adds the sender's domain,
 * whose icon is fetched by a background task. A null from create leaves nothing cached, so that
 * key is rebuilt on the next lookup; the favicon variant relies on this while a download is
 * pending.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import android.util.LruCache;

import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.ProfiMailApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SenderIconProvider extends LruCache {

    public abstract Drawable getIcon(MailMessage msg);

    /**
     * With the default entry size of one, at most 20 icons are kept before the least recently used
     * is evicted.
     */
    protected SenderIconProvider() {
        super(20);
    }

    /**
     * Does nothing here; the favicon variant overrides it to stop its pending fetches.
     */
    public void clearCache() {
    }

    public static class AccountIconProvider extends SenderIconProvider {
        @Override
        public Drawable getIcon(MailMessage msg) {
            Folder2 f = msg.getFolder();
            // Folders whose special type is zero get no icon and reach no cache lookup.
            if (f.specialType == 0)
                return null;
            return (Drawable) get(f);
        }

        @Override
        protected Drawable create(Object key)
        {
            Folder f = (Folder) key;
            return f.getIcon();
        }
    }

    public static class DefaultIconProvider extends SenderIconProvider {
        final ProfiMailApp app;
        final Resources resources;
        final int iconSize;
        final Drawable noIcon = null;
        final Drawable defaultIcon;

        public DefaultIconProvider(ProfiMailApp app) {
            super();
            this.app = app;
            resources = app.getResources();

            defaultIcon = resources.getDrawable(2131165373);
            iconSize = (int) resources.getDimensionPixelSize(2131100487);
        }

        @Override
        public Drawable getIcon(MailMessage msg)
        {
            EmailAddress sender = msg.fromAddress;
            if (sender == null)
                return null;
            String key = sender.address;
            if (key == null)
                return null;
            return (Drawable) get(key);
        }

        @Override
        protected Drawable create(Object key)
        {
            String email = (String) key;
            ContactViewHolder.ContactMatch match = ContactViewHolder.queryContactByEmail(app, email);
            // Null is not stored, so an unmatched address is queried again on each lookup; a match
            // without a photo caches the shared default icon instead.
            if (match == null)
                return noIcon;
            Bitmap bitmap = match.photo;
            if (bitmap == null)
                return defaultIcon;
            bitmap = ImageUtils.scaleToFit(bitmap, iconSize, iconSize);
            Drawable result = new BitmapDrawable(resources, bitmap);
            return result;
        }
    }

    public static abstract class FaviconProvider extends DefaultIconProvider {
        /**
         * requested holds domains whose favicon search failed, so they are never fetched again;
         * loaders maps each domain to its running task.
         */
        Set requested = new HashSet();
        Map loaders = new HashMap();

        public FaviconProvider(ProfiMailApp app) {
            super(app);
        }

        protected static String extractDomain(MailMessage msg) {
            EmailAddress sender = msg.fromAddress;
            if (sender != null && sender.address != null) {
                String key = sender.address;
                int index = key.indexOf('@');
                return key.substring(index + 1);
            }
            return null;
        }

        @Override
        public void clearCache() {
            // Cancels and forgets every pending fetch; icons already in the cache stay.
            for (Object o : loaders.values()) {
                BackgroundTask task = (BackgroundTask) o;
                task.cancel(true);
            }
            loaders.clear();
        }

        @Override
        public Drawable getIcon(MailMessage msg) {
            // A contact photo or the default icon wins; the domain is tried only when no contact
            // matched.
            Drawable icon = super.getIcon(msg);
            if (icon != null)
                return icon;

            String domain = extractDomain(msg);
            if (domain != null)
                return (Drawable) get(domain);
            return null;
        }

        @Override
        protected Drawable create(Object key)
        {
            String k = (String) key;
            // Keys containing '@' come from the address path, the rest are domains.
            if (k.indexOf('@') != -1)
                return super.create(k);

            // The null returned below brings the next lookup back here, so these checks keep one
            // fetch per domain.
            if (!requested.contains(k) && !loaders.containsKey(k)) {
                AppUtils.logDebug("Attempt to load favicon for " + k);
                BackgroundTask task = new BackgroundTask("Favicon loader") {
                    Bitmap bitmap;

                    @Override
                    protected void doInBackground2() {
                        String domain = k;
                        // Try the domain and then its parent domains
                        while (!isCancelled()) {
                            bitmap = FaviconLoader.loadFaviconFile(domain);
                            if (bitmap == null && !isCancelled())
                                bitmap = FaviconLoader.loadFaviconFromSite(domain);
                            if (bitmap != null)
                                break;
                            // For "mail.example.org" the first dot is at 4 and the last at 12, so
                            // "example.org" is tried next; there both are at 7 and the loop stops
                            // before the bare top-level name.
                            int pos = domain.indexOf('.');
                            int pos2 = domain.lastIndexOf('.');
                            if (pos < 0 || pos >= pos2)
                                break;
                            domain = domain.substring(pos + 1);
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        // Removing the task first leaves a failed domain blocked only by
                        // requested.
                        loaders.remove(k);
                        if (bitmap != null) {
                            Drawable icon = new BitmapDrawable(resources, bitmap);
                            put(k, icon);
                            // Lets the subclass refresh its views, since the earlier lookup for
                            // this domain returned null.
                            onIconLoaded(k, icon);
                        } else {
                            requested.add(k);
                        }
                    }
                };
                task.execute2();
                loaders.put(k, task);
            }
            return null;
        }

        protected abstract void onIconLoaded(String key, Drawable icon);
    }
}
