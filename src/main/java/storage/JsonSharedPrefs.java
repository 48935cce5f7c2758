/*
 * Reads the file into an in-memory map once, in the constructor, and serves every getter from that
 * map under the instance lock. An editor collects changes privately and does nothing until commit
 * or apply. Commit then merges the changes into the map under both locks, snapshots the listeners,
 * writes the file outside the instance lock, and only afterwards calls the listeners. Until then,
 * readers see no partly applied edit.
 */
package storage;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.base.Utils;

/**
 * SharedPreferences kept in one JSON object in a file. The file is read once when the object is
 * made; every commit or apply writes it again whole (through a temporary file, so a failed write
 * leaves the old file). Listeners are held weakly, as the platform's preferences hold them, and
 * are told of each key that a commit changed or removed.
 */
public class JsonSharedPrefs implements SharedPreferences {
    private final File file;
    /**
     * Values are String, Boolean, a Number or a Set<String>; after a reload, numbers are whatever
     * type the JSON parser chose.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * The value is only a placeholder; the weak keys let a listener nobody else references drop
     * out without being unregistered.
     */
    private final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<>();

    public JsonSharedPrefs(File file) {
        this.file = file;
        load();
    }

    private void load() {
        // A missing file simply leaves the map empty.
        if (!file.exists())
            return;
        try (InputStream in = new FileInputStream(file)) {
            JSONObject json = new JSONObject(Utils.readString(in));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = json.get(key);
                // Every JSON array is read back as a string set, which is how save writes sets.
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < a.length(); i++)
                        set.add(a.getString(i));
                    v = set;
                }
                // JSON nulls are skipped, so such keys read as absent.
                if (v != JSONObject.NULL)
                    values.put(key, v);
            }
        } catch (IOException | JSONException e) {
            // On a parse or read error, the keys put before the failure stay in the map and the
            // rest are lost.
            Utils.logError("Can't read " + file + ": " + e);
        }
    }

    private boolean save() {
        // The file lock keeps two saves from writing the temporary file at once. The map is copied
        // under the instance lock only, so getters are not held up by the disk write.
        synchronized (file) {
            JSONObject json = new JSONObject();
            File tmp = new File(file.getPath() + ".tmp");
            try {
                synchronized (this) {
                    for (Map.Entry<String, Object> e : values.entrySet()) {
                        Object v = e.getValue();
                        json.put(e.getKey(), v instanceof Set ? new JSONArray((Set<?>) v) : v);
                    }
                }
                File dir = file.getParentFile();
                if (dir != null)
                    dir.mkdirs();
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // The result becomes commit's return value; a false rename keeps the old file.
                return tmp.renameTo(file);
            } catch (IOException | JSONException e) {
                Utils.logError("Can't write " + file + ": " + e);
                tmp.delete();
                return false;
            }
        }
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object v = values.get(key);
        // Returns a copy so a caller can't change the stored set.
        return v instanceof Set ? new HashSet<>((Set<String>) v) : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object v = values.get(key);
        // Any stored Number is converted, so a value read back from JSON as 2.9 gives 2 here.
        return v instanceof Number ? ((Number) v).intValue() : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        return new JsonEditor();
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.put(listener, this);
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private class JsonEditor implements Editor {
        // A null value marks a removal.
        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear;

        private Editor put(String key, Object value) {
            synchronized (this) {
                changes.put(key, value);
            }
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            // The set is copied so later changes by the caller don't reach the pending edit.
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            return put(key, null);
        }

        @Override
        public synchronized Editor clear() {
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            List<String> changed = new ArrayList<>();
            List<OnSharedPreferenceChangeListener> toNotify;
            synchronized (JsonSharedPrefs.this) {
                synchronized (this) {
                    // The clear is applied before the puts, so a clear and a putInt("a", 2) leave
                    // {a=2}. In that case "a" is reported once, even if 2 was the old value.
                    if (clear) {
                        changed.addAll(values.keySet());
                        values.clear();
                        clear = false;
                    }
                    for (Map.Entry<String, Object> e : changes.entrySet()) {
                        String key = e.getKey();
                        Object v = e.getValue();
                        // A removal counts as a change only if the key existed, and a put only if
                        // the value differs by equals. Putting 5 over a stored 5 therefore
                        // notifies nobody.
                        Object old = v == null ? values.remove(key) : values.put(key, v);
                        if ((v == null ? old != null : !v.equals(old)) && !changed.contains(key))
                            changed.add(key);
                    }
                    changes.clear();
                }
                // The listeners are copied under the lock so callbacks run without it and may
                // register or unregister freely.
                toNotify = new ArrayList<>(listeners.keySet());
            }
            boolean ok = save();
            // Listeners are called even when save returned false; the map has changed either way.
            for (String key : changed)
                for (OnSharedPreferenceChangeListener l : toNotify)
                    l.onSharedPreferenceChanged(JsonSharedPrefs.this, key);
            return ok;
        }

        @Override
        public void apply() {
            // The write happens synchronously here, just as in commit; only the result is dropped.
            commit();
        }
    }
}
