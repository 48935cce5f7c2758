/*
 * Helper methods for the Android mail app, grouped around a few call chains. Stream copying goes
 * from copyStream through copyStreamCancellable to copyStreamWithProgress, and a CancelFlag or
 * ProgressCallback can stop the copy or watch it. The log methods write to the LogSink that init
 * records, and fall back to logcat when no sink or stream exists. encryptString and decryptString
 * wrap encrypt and decrypt, which share one password-based key that initSecretKey builds on first
 * use. Every other method stands alone: hex parsing, text normalization, fragment and keyboard
 * helpers, cache and temp directories, and display names for content URIs.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.CharacterStyle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseApplication;
import app.base.MimeTypes;
import app.base.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public abstract class AppUtils {
    /**
     * matches() must cover the whole input: a local part of 1 to 256 listed characters, '@', a
     * first domain label, then at least one dotted label, so an address with no dot after '@' does
     * not match.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9&\\+\\.\\_\\%\\-\\+]{1,256}\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Input stream that copies everything read through it into a second output stream.
     */
    public abstract static class TeeInputStream extends FilterInputStream {
        /**
         * Set only while the copy stream is still open, when the underlying read returns -1.
         */
        protected boolean endReached;
        private OutputStream copy;

        /**
         * Every byte that a bulk read or skip returns is also written to out, until out fails or
         * the stream is closed or reset.
         */
        public TeeInputStream(InputStream in, OutputStream out) {
            super(in);
            copy = out;
        }

        /**
         * Closes the copy at most once: nulling it in finally stops later reads from writing to
         * it, even when close throws.
         */
        private void closeCopy() {
            if (copy != null) {
                try {
                    copy.close();
                } catch (IOException ignore) {
                } finally {
                    copy = null;
                }
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            closeCopy();
        }

        @Override
        public int read() {
            // Single-byte reads are not supported, so every read passes through the array form,
            // which does the copying.
            throw new AssertionError();
        }

        @Override
        public synchronized void reset() throws IOException {
            // The copy is closed here so that bytes read again after the reset are not written to
            // it a second time.
            super.reset();
            closeCopy();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Skipping goes through read so that skipped bytes still reach the copy. For byteCount
            // 10000 it reads 4096, 4096 and then 1808, and it stops early on end of stream or on a
            // short read.
            byte[] buf = new byte[4096];
            long skipped = 0L;

            while (skipped < byteCount) {
                int count = 4096;
                if (skipped + count > byteCount) {
                    count = (int) (byteCount - skipped);
                }

                int n = read(buf, 0, count);
                if (n == -1) break;
                skipped += n;
                if (n < count) break;
            }

            return skipped;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int result = super.read(buffer, byteOffset, byteCount);
            // Once the copy is closed, reads pass straight through without setting endReached.
            if (copy != null) {
                if (result == -1) {
                    endReached = true;
                } else {
                    try {
                        copy.write(buffer, byteOffset, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeCopy();
                    }
                }
            }

            return result;
        }
    }

    public static class CancelFlag {
        /**
         * Volatile, so a cancel set on another thread is seen by the copy loop at its next pass.
         */
        public volatile boolean cancelled;
    }

    public abstract static class ProgressCallback extends AppUtils.CancelFlag {
        /**
         * Receives the scaled position that copyStreamWithProgress computes; through
         * copyStreamCancellable this is the running byte count.
         */
        public abstract void onProgress(long bytesCopied);
    }

    public static class AlphaSpan extends CharacterStyle {
        private int alpha;

        public AlphaSpan(float alpha) {
            setAlpha(alpha);
        }

        public void setAlpha(float alpha) {
            // Maps 0..1 onto the paint's 0..255 range, truncating, so 0.5 gives 127.
            this.alpha = (int) (alpha * 255);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setAlpha(alpha);
        }
    }

    // Additional extension to MIME type mappings
    static {
        // Runs once when the class loads, adding these extension-to-type pairs to MimeTypes for
        // later lookups.
        MimeTypes.registerMimeType("url", "application/internet-shortcut");
        MimeTypes.registerMimeType("epub", "application/epub+zip");
        MimeTypes.registerMimeType("aac", "audio/aac");
        MimeTypes.registerMimeType("rmvb", "video/mpeg");
        MimeTypes.registerMimeType("eml", "message/rfc822");
    }

    // PBE key and parameters
    private static final byte[] salt = {
            (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
            (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08,
    };
    /**
     * Built lazily by initSecretKey and shared by every encrypt and decrypt call.
     */
    private static SecretKey secretKey;
    /**
     * Salt and an iteration count of 20, used alike for encryption and decryption so that the
     * results match.
     */
    private static final PBEParameterSpec pbeParams = new PBEParameterSpec(salt, 20);

    /**
     * Matches the combining marks that NFD splits from accented letters, so that stripDiacritics
     * can delete them.
     */
    private static final Pattern diacriticPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}");

    /**
     * The app's log output: its log file while one is open, else its fallback stream. Once init
     * has been given such an application, log lines go there instead of straight to logcat.
     */
    public interface LogSink {
        PrintStream getLogStream();
    }

    private static volatile LogSink logSink;

    /**
     * A context that does not implement LogSink clears any earlier sink, and logging returns to
     * logcat.
     */
    public static void init(Context app) {
        logSink = (app instanceof LogSink) ? (LogSink) app : null;
    }

    /**
     * Returns false when there is no sink or no stream at the moment, which tells the caller to
     * use its own fallback.
     */
    private static boolean writeToSink(String line) {
        LogSink sink = logSink;
        if (sink == null) return false;
        PrintStream out = sink.getLogStream();
        if (out == null) return false;
        out.println(line);
        return true;
    }

    /**
     * Reads two characters per byte and ignores a trailing odd character. "1aF0" gives {0x1a,
     * 0xf0}, and any pair that is not hex makes the result null.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = hexPairToByte(str.charAt(i * 2), str.charAt(i * 2 + 1));
            if (b == -1)
                return null;
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    /**
     * Hides the soft keyboard through the window's decor view token, whichever view has focus.
     */
    public static void hideKeyboard(Window window) {
        InputMethodManager inputMgr = getInputMethodManager(window.getContext());
        View view = window.getDecorView();
        IBinder windowToken = view.getApplicationWindowToken();
        inputMgr.hideSoftInputFromWindow(windowToken, 0);
    }

    public static int indexOfElement(Object[] array, Object element) {
        return indexOfElementFrom(array, element, 0);
    }

    /**
     * Linear search for the first element equal to elem, starting at index i.
     *
     * @param a    The array to search in
     * @param elem The element to find
     * @return The index of the first matching element, or -1 if not found
     */
    private static int indexOfElementFrom(Object[] a, Object elem, int i) {
        // A null array means not found, and a negative start counts from 0. A null elem matches
        // null entries by identity, and any other elem is compared with equals.
        if (a == null)
            return -1;
        int idx = -1;

        if (i < 0)
            i = 0;
        if (elem == null) {
            for (; i < a.length; i++)
                if (a[i] == null) {
                    idx = i;
                    break;
                }
        } else
            for (; i < a.length; i++)
                if (a[i].equals(elem)) {
                    idx = i;
                    break;
                }
        return idx;
    }

    /**
     * Synchronized, so threads that race on the first encrypt or decrypt derive the key only once.
     */
    private static synchronized void initSecretKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (secretKey == null) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            final char[] password = {'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            secretKey = factory.generateSecret(pbeKeySpec);
        }
    }

    public static boolean isEmail(CharSequence s) {
        if (s == null)
            return false;
        return EMAIL_PATTERN.matcher(s).matches();
    }

    public static boolean isMimeType(String s) {
        if (s == null)
            return false;
        int pos = s.indexOf('/');
        if (pos == -1)
            return false;
        // Must contain no more than 1 slash, and must not contain
        // asterisk sign
        if (s.lastIndexOf('/') != pos)
            return false;
        if (s.indexOf('*') != -1)
            return false;
        return true;
    }

    public static void logDebug(String message, Object... args) {
        // Formats only when arguments are given, so a message that contains '%' but has no
        // arguments is logged as written.
        message = args.length > 0 ? String.format(message, args) : message;
        if (!writeToSink(message)) Utils.logDebug(message);
    }

    public static String formatShortSize(Context context, long size) {
        // -1 stands for an unknown size and gives null instead of a formatted string.
        if (size == -1)
            return null;
        return Formatter.formatShortFileSize(context, size);
    }

    public static String formatSize(Context context, long size) {
        if (size == -1)
            return null;
        return Formatter.formatFileSize(context, size);
    }

    public static String normalizeLower(String s) {
        // NFD plus removal of combining marks, then lower case in the default locale, so "Été"
        // becomes "ete".
        s = stripDiacritics(s).toLowerCase(Locale.getDefault());
        return s;
    }

    public static int hexPairToByte(int ch1, int ch2) {
        // Subtracting 'a' - 10 maps 'a' to 10 and 'f' to 15. For 'F' and '0' the result is 15 << 4
        // | 0 = 240, and any non-hex character gives -1.
        if (ch1 >= '0' && ch1 <= '9')
            ch1 -= '0';
        else if (ch1 >= 'a' && ch1 <= 'f')
            ch1 -= ('a' - 10);
        else if (ch1 >= 'A' && ch1 <= 'F')
            ch1 -= ('A' - 10);
        else
            return -1;
        ch1 <<= 4;
        if (ch2 >= '0' && ch2 <= '9')
            ch2 -= '0';
        else if (ch2 >= 'a' && ch2 <= 'f')
            ch2 -= ('a' - 10);
        else if (ch2 >= 'A' && ch2 <= 'F')
            ch2 -= ('A' - 10);
        else
            return -1;
        return ch1 | ch2;
    }

    public static String stripDiacritics(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = diacriticPattern.matcher(s).replaceAll("");
        return s;
    }

    public static void popFragment(Fragment f) {
        removeFragment(f, 0);
    }

    public static void removeFragment(Fragment f, int transit) {
        // A fragment that is not attached has no manager, and nothing happens.
        FragmentManager fm = f.getFragmentManager();
        if (fm == null) return;
        FragmentTransaction transaction = fm.beginTransaction();
        // transit 0 means the removal runs with no transition.
        if (transit != 0)
            transaction.setTransition(transit);
        transaction.remove(f);
        transaction.commit();
    }

    public static String stripReplyPrefix(Context ctx, String str) {
        ArrayList<String> prefixes = new ArrayList<>();
        prefixes.add("Re");
        prefixes.add("Fwd");
        // Repeats until a pass removes nothing, so stacked prefixes all go. "Re: Fwd: re:Hello"
        // loses "Re:" and "Fwd:" in the first pass, "re:" in the second, and the third pass stops
        // at "Hello". The colon must follow the prefix directly.
        while (true) {
            int oldLen = str.length();

            for (String prefix : prefixes) {
                int len = prefix.length();
                if (str.length() >= len + 1
                        && str.charAt(len) == ':'
                        && str.regionMatches(true, 0, prefix, 0, len)) {
                    str = str.substring(len + 1).trim();
                }
            }

            if (oldLen == str.length())
                break;
        }
        return str;
    }

    public static void restartActivity(Activity activity) {
        activity.finish();
        // The new instance is an explicit intent to the same class, started after finish so that
        // the old instance goes away.
        final Intent intent = new Intent(activity, activity.getClass());
        activity.startActivity(intent);
    }

    /**
     * Run the Runnable object on main thread. If the current thread is main, the object
     * is run immediately. If the current thread is not main, the object is posted using
     * Handler.post().
     *
     * @param code Code to run
     */
    public static void runOnMainThread(Runnable code) {
        if (BaseApplication.isMainThread()) {
            code.run();
        } else {
            Handler mainHandler = BaseApplication.mainHandler;
            // Dropping a queued post of the same Runnable object first means that, when it is
            // posted repeatedly before the main thread gets to it, it runs only once.
            mainHandler.removeCallbacks(code);
            mainHandler.post(code);
        }
    }

    public static void runInBackground(final Runnable code) {
        runInBackgroundNamed(code, null);
    }

    public static void runInBackgroundNamed(final Runnable code, String name) {
        // Fire-and-forget: the work runs in doInBackground2, and nothing is done afterwards.
        BackgroundTask task = new BackgroundTask(name) {
            @Override
            protected void doInBackground2() {
                code.run();
            }

            @Override
            protected void onPostExecute() {
            }
        };
        task.execute2();
    }

    public static void setNotificationText(NotificationCompat.Builder mBuilder, CharSequence title, CharSequence text, PendingIntent pendingIntent) {
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setContentIntent(pendingIntent);
    }

    public static void focusAndShowKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager mgr = getInputMethodManager(editText.getContext());
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void logWarning(String message, Object... args) {
        message = args.length > 0 ? String.format(message, args) : message;
        // Without a sink, warnings go to logcat under the app's tag, while debug and info lines go
        // through Utils.logDebug.
        if (!writeToSink(message)) Log.w("ProfiMail", message);
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies to the end of the stream with an 8 KB buffer, no size cap and no cancellation.
        return copyStreamCancellable(in, out, null, -1, null);
    }

    public static long copyStreamCancellable(InputStream in, OutputStream out, byte[] buf, long maxSize, CancelFlag cf) throws IOException {
        // Scale 1 and total 1 make the scaled position equal the byte count, so a ProgressCallback
        // hears the running total after every read.
        return copyStreamWithProgress(in, out, buf, maxSize, cf, 0, 1, 1);
    }

    public static long copyStreamWithProgress(InputStream in, OutputStream out, byte[] buf,
                                              long maxSize, CancelFlag cf, long currentSize,
                                              int callbackScale, long totalSize) throws IOException {
        long totalCopied = 0;
        long oldScaledSize = 0;
        long newScaledSize;

        // currentSize lets a copy resume partway, so the first callback fires only when the
        // position moves past where it already was.
        if (totalSize != 0)
            oldScaledSize = (currentSize * callbackScale) / totalSize;

        ProgressCallback progressCb = null;
        if (cf instanceof ProgressCallback)
            progressCb = (ProgressCallback) cf;

        if (buf == null)
            buf = new byte[8192];
        long left = maxSize == -1 ? Long.MAX_VALUE : maxSize;
        // The flag is checked before each read, so a cancel stops the copy after at most one more
        // buffer. The return value counts only the bytes of this call.
        while (left > 0 && (cf == null || !cf.cancelled)) {
            int count = (int) Math.min(left, buf.length);
            int nbytes = in.read(buf, 0, count);
            if (nbytes < 0)
                break;
            out.write(buf, 0, nbytes);
            totalCopied += nbytes;
            currentSize += nbytes;
            left -= nbytes;

            if (totalSize != 0 && progressCb != null) {
                // A callback comes only when the scaled value changes. With total 100000, scale
                // 100 and a first read of 8192 bytes, 8192 * 100 / 100000 = 8, so onProgress(8) is
                // called.
                newScaledSize = (currentSize * callbackScale) / totalSize;
                if (oldScaledSize != newScaledSize) {
                    progressCb.onProgress(newScaledSize);
                    oldScaledSize = newScaledSize;
                }
            }

        }
        return totalCopied;
    }


    /**
     * Eight random hex digits, a dot, the current time in milliseconds, then '@' and the given
     * suffix.
     */
    public static String makeUniqueId(String domainSuffix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            int v = (int) (Math.random() * 0x10000);
            sb.append(String.format("%04x", v));
        }
        sb.append('.').append(System.currentTimeMillis());
        sb.append('@').append(domainSuffix);
        return sb.toString();
    }

    public static void logInfo(String text) {
        if (!writeToSink(text)) Utils.logDebug(text);
    }

    public static byte[] decrypt(byte[] src) {
        // On any failure the input comes back unchanged instead of an error.
        byte[] dst = src;
        try {
            initSecretKey();
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParams);
            dst = pbeCipher.doFinal(src);
        } catch (Exception ignored) {
        }
        return dst;
    }

    public static String decryptString(String src) {
        if (src == null) return null;
        byte[] bytes = Base64.decode(src, Base64.DEFAULT);
        bytes = decrypt(bytes);
        // Decodes with Base64 DEFAULT, which also accepts the unpadded, unwrapped form that
        // encryptString writes. The bytes become a String in the platform's default charset.
        return new String(bytes);
    }

    public static void clearTempDir(Context context) {
        // Uses the same directory as getTempDir, so this removes what callers put there.
        File dir = getCacheDirectory(context);
        if (dir != null) {
            File tempDir = new File(dir, "temp/");
            Utils.deleteRecursively(tempDir, false);
        }
    }

    public static Bitmap loadRemoteBitmap(String url, int maxSize) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestProperty("Accept", "image/*");
            // Connecting and each read give up after 5 seconds, and the failure ends up in the
            // catch, which returns null.
            c.setConnectTimeout(5 * 1000);
            c.setReadTimeout(5 * 1000);
            int code = c.getResponseCode();
            if (code != 200)
                return null;
            String mime = c.getContentType();
            if (mime == null || !mime.startsWith("image/"))
                return null;

            InputStream in = c.getInputStream();
            // The whole body is read into memory first, and the bitmap is then decoded from that
            // copy.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }

            in = new ByteArrayInputStream(out.toByteArray());

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and drops alpha. The decoded bitmap is then scaled to
            // fit a maxSize square.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
            in.close();
            if (bmp != null)
                bmp = ImageUtils.scaleToFit(bmp, maxSize, maxSize);
            return bmp;
        } catch (Exception ignored) {
        } finally {
            // The connection is released on every path, including early returns and errors.
            if (c != null)
                c.disconnect();
        }
        return null;
    }

    public static CharSequence ellipsize(CharSequence src, int limit) {
        if (src != null && src.length() > limit)
            src = src.subSequence(0, limit - 1) + "\u2026";
        return src;
    }

    public static byte[] encrypt(byte[] src) {
        byte[] dst = src;
        try {
            initSecretKey();
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParams);
            dst = cipher.doFinal(src);
        } catch (Exception ignored) {

        }
        return dst;
    }

    public static String encryptString(String str) {
        if (str == null) return null;
        byte[] bytes = encrypt(str.getBytes());
        // No line breaks and no '=' padding, so the text can be stored as a single value and later
        // read back by decryptString.
        str = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING);
        return str;
    }

    public static void logError(String s) {
        if (!writeToSink(s)) Utils.logError(s);
    }

    public static char toLowerChar(char c) {
        if (c >= 'A' && c <= 'Z')
            c += 'a' - 'A';
        return c;
    }

    /**
     * Returns the same instance when there are no upper-case ASCII letters, and copies the array
     * only from the first one. Letters outside A–Z are left alone.
     */
    public static String toLowerAscii(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] ch = str.toCharArray();
                for (; i < len; i++)
                    ch[i] = toLowerChar(ch[i]);
                str = new String(ch);
                break;
            }
        }
        return str;
    }

    public static int scaleForAnimation(Context context, int interval) {
        float scale;
        try {
            scale = android.provider.Settings.System.getFloat(context.getContentResolver(), android.provider.Settings.System.WINDOW_ANIMATION_SCALE);
        } catch (Settings.SettingNotFoundException | NullPointerException e) {
            // When the setting is missing, the interval is used unscaled; a scale of 0 turns
            // animations into 0.
            return interval;
        }
        return (int) (interval * scale);
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return null;
    }

    public static String getDisplayName(ContentResolver cr, Uri uri) {
        String name = null;
        Cursor c;
        try {
            // A failed query only gets logged, and the name then comes from the URI instead.
            c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst())
                        name = c.getString(0);
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
            // A fallback name without an extension gets one from the URI's MIME type when
            // MimeTypes knows that type.
            if (null == Utils.getFileExtension(name)) {
                String mime = cr.getType(uri);
                if (mime != null) {
                    String ext = MimeTypes.getExtensionFromMimeType(mime);
                    if (ext != null)
                        name += '.' + ext;
                }
            }
        }

        return name;
    }

    public static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static File getCacheDirectory(Context c) {
        // External cache while external storage is mounted, otherwise internal cache.
        // getCacheDirPath always uses the internal one.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return c.getExternalCacheDir();
        }
        return c.getCacheDir();
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static String getCacheDirPath(Context c) {
        File dir = c.getCacheDir();
        if (dir != null)
            return dir.getAbsolutePath() + '/';
        return null;
    }

    public static String nullToEmpty(String s) {
        if (s == null)
            return "";
        return s;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel width divided by density and truncated, for example 1080 px at density 2.625 gives
        // 411 dp.
        int screenWidth = (int) (dm.widthPixels / dm.density);
        return screenWidth;
    }

    public static File getTempDir(Context context) {
        File dir = getCacheDirectory(context);
        if (dir != null) {
            File tmp = new File(dir, "temp/");
            // The directory is created when missing; an existing one is returned as it is.
            tmp.mkdirs();
            return tmp;
        }
        return null;
    }
}
