/*
 * Tests JsonSharedPrefs, a SharedPreferences kept in one JSON file, under Robolectric so the
 * Android interfaces exist. Each test writes through edit() and then builds a second instance on
 * the same file. That proves values come back from disk and not from the first object's memory.
 * The tests cover each value type, defaults on a type mismatch, clear(), change listeners, and a
 * file that cannot be parsed.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Settings kept in Config.json: what is saved is read back by the next start, and listeners hear changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonSharedPrefsTest {
    /**
     * Each test gets a fresh directory, so Config.json never exists when a test starts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedValuesAreReadBackFromTheFileWithTheirTypes() throws Exception {
        File file = new File(tmp.getRoot(), "Config.json");
        SharedPreferences prefs = new JsonSharedPrefs(file);
        assertFalse(prefs.contains("darkTheme"));
        // One editor puts every supported type. 1L << 40 is 1,099,511,627,776, beyond int range,
        // so the long must survive the file without being cut down. 1.25f is exact in binary,
        // which is why the float is compared with delta 0.
        prefs.edit().putBoolean("darkTheme", true).putString("sortOrder", "subject")
                .putInt("markMsgAsReadAfterSeconds", 7).putFloat("fontScale", 1.25f)
                .putLong("lastSync", 1L << 40).putStringSet("tags", new HashSet<>(Arrays.asList("a", "b")))
                .putString("gone", "x").apply();
        // A second editor removes a key the first one wrote. The reload below relies on both edits
        // having reached the file.
        prefs.edit().remove("gone").commit();

        // A new instance on the same file has only what was written to disk.
        SharedPreferences again = new JsonSharedPrefs(file);
        assertTrue(again.contains("darkTheme"));
        assertTrue(again.getBoolean("darkTheme", false));
        assertEquals("subject", again.getString("sortOrder", null));
        assertEquals(7, again.getInt("markMsgAsReadAfterSeconds", 5));
        assertEquals(1.25f, again.getFloat("fontScale", 1), 0);
        assertEquals(1L << 40, again.getLong("lastSync", 0));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), again.getStringSet("tags", null));
        assertFalse(again.contains("gone"));
        // A value of another type gives the default, as AppConfig expects for a missing key.
        assertEquals(3, again.getInt("sortOrder", 3));
        assertNull(again.getString("darkTheme", null));

        // clear() followed by a reload must leave no keys at all.
        again.edit().clear().commit();
        assertTrue(new JsonSharedPrefs(file).getAll().isEmpty());
    }

    @Test
    public void listenersHearEachChangedKeyUntilUnregistered() {
        SharedPreferences prefs = new JsonSharedPrefs(new File(tmp.getRoot(), "Config.json"));
        // Committed before the listener is registered, so this write is not heard.
        prefs.edit().putBoolean("offline", false).commit();
        final List<String> heard = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener l = (p, key) -> {
            // The new value is already there when the listener is told.
            if (key.equals("offline")) assertTrue(p.getBoolean("offline", false));
            heard.add(key);
        };
        prefs.registerOnSharedPreferenceChangeListener(l);

        // Writing the same value again is no change.
        prefs.edit().putBoolean("offline", true).putInt("idlePingTime", 15).apply();
        // idlePingTime keeps 15 and "absent" was never there, so this commit reports nothing.
        prefs.edit().putInt("idlePingTime", 15).remove("absent").apply();
        // Removing an existing key is heard. That makes three keys in all, and only the first two
        // are sorted before comparing.
        prefs.edit().remove("idlePingTime").apply();
        assertEquals(Arrays.asList("idlePingTime", "offline", "idlePingTime"), sorted(heard, 2));

        prefs.unregisterOnSharedPreferenceChangeListener(l);
        // After unregistering, this real change adds nothing, so the count stays at 3.
        prefs.edit().putBoolean("offline", false).apply();
        assertEquals(3, heard.size());
    }

    @Test
    public void unreadableFileGivesDefaultsAndIsReplacedOnSave() throws Exception {
        File file = new File(tmp.getRoot(), "Config.json");
        try (FileWriter w = new FileWriter(file)) {
            // A truncated JSON document that cannot be parsed.
            w.write("{\"debug\": tru");
        }
        SharedPreferences prefs = new JsonSharedPrefs(file);
        // The broken file is read as empty, so the default comes back instead of an error.
        assertFalse(prefs.getBoolean("debug", false));
        // commit reports success and overwrites the broken file with valid JSON, which the next
        // instance reads.
        assertTrue(prefs.edit().putBoolean("debug", true).commit());
        assertTrue(new JsonSharedPrefs(file).getBoolean("debug", false));
    }

    /** The keys of one commit come in no set order: sorts the first n. */
    private static List<String> sorted(List<String> keys, int n) {
        // subList is only a view, so the head is copied before sorting. sort(null) uses natural
        // String order; for example [offline, idlePingTime, idlePingTime] becomes [idlePingTime,
        // offline, idlePingTime].
        List<String> head = new ArrayList<>(keys.subList(0, n));
        head.sort(null);
        head.addAll(keys.subList(n, keys.size()));
        return head;
    }
}
