/*
 * Plays mail notification sounds in response to item change events it receives as a listener
 * registered on the app. Events put sound URIs into a queue that holds each URI at most once.
 * While any folder is in the busy set, playback waits; the event that empties the set starts the
 * next sound on a single MediaPlayer. Completion and error callbacks feed the next queued URI into
 * that same player, and the player is released once nothing more can play. Ringer mode, audio
 * mode, quiet hours and the subtle setting decide whether the result is a sound, the short tap
 * sound, a vibration or nothing.
 */
package app.cert;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import app.prefs.AppConfig;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SoundPlayer implements ListChangeListener {
    private final ProfiMailApp app;
    private final AudioManager audioManager;
    private MediaPlayer player;
    /**
     * Starts ten seconds in the past so the first non-subtle vibration in notifyUser is not
     * throttled.
     */
    private long lastPlayTime = System.currentTimeMillis() - 10 * 1000;
    /**
     * Folders marked by events 42 and 45; while any remain, queued sounds are neither started nor
     * continued.
     */
    private final Set busy = new HashSet();
    /**
     * Pending sound URIs in arrival order; enqueue skips a URI already present, so one shared
     * sound plays once per batch.
     */
    private final LinkedList queue = new LinkedList();

    public SoundPlayer(ProfiMailApp app) {
        this.app = app;
        this.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        app.addListener(this);
    }

    public void reset() {
        busy.clear();
        queue.clear();
        app.removeListener(this);
    }

    private void enqueue(Uri uri) {
        if (!queue.contains(uri)) {
            queue.add(uri);
            // Playback waits while a folder is busy; the event that clears the last busy folder
            // calls playNext instead.
            if (busy.isEmpty())
                playNext();
        }
    }

    private void playNext() {
        // Only one player exists at a time; a running player drains the queue through getQueue
        // when it completes.
        if (queue.isEmpty() || player != null)
            return;
        // Subtle means the setting allows subtle alerts and the app has active listeners;
        // vibration is decided before any sound.
        boolean subtle = getFlags();
        notifyUser(subtle);
        // In vibrate mode the vibration above is the whole alert, so queued sounds are dropped and
        // no player is created.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            queue.clear();
            return;
        }
        Uri uri = null;
        // A queued sound is taken only in normal audio mode and when not subtle; otherwise the
        // queue is dropped and uri stays null.
        switch (audioManager.getMode()) {
        case AudioManager.MODE_NORMAL:
            if (!subtle)
                uri = (Uri) queue.poll();
            else
                queue.clear();
            break;
        default:
            queue.clear();
        }
        // A null uri makes startPlayer play the bundled tap sound at half volume, so the subtle
        // and non-normal cases still give a short cue.
        startPlayer(uri, null);
    }

    private void startPlayer(Uri uri, Float volume) {
        float vol;
        if (uri == null) {
            uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.tap);
            vol = 0.5f;
        } else {
            // An explicit volume, as passed by event 31, takes precedence over the configured
            // notification volume.
            vol = volume != null ? volume : app.config.notificationVolume;
        }
        player = new MediaPlayer();
        // Both callbacks lead to getQueue, which either plays the next URI on this same player or
        // releases it.
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener(this::onError);
        play(uri, vol);
    }

    private void play(Uri uri, float volume) {
        // Returns the player to idle so getQueue can reuse it for the next URI.
        player.reset();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
            .build()
        );
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        player.setVolume(volume, volume);
        try {
            try {
                player.setDataSource(app, uri);
            } catch (IOException e) {
                Uri defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                if (uri.equals(defaultUri))
                    throw e;
                player.setDataSource(app, defaultUri);
            }
            player.prepare();
            player.setLooping(false);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            getQueue();
        }
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        getQueue();
    }

    private boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        getQueue();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onItemChanged(int event, Object item) {
        switch (event) {
        default:
            break;
        // Event 31 plays the configured sound at once, the item being an optional volume.
        case 31:
            playDefault((Float) item);
            break;
        // Events 43 and 44 clear a folder's busy mark; clearing the last one starts queued sounds.
        case 43:
        case 44:
            busy.remove(item);
            if (busy.isEmpty())
                playNext();
            break;
        case 101:
            playForEvent((SortedMessageList) item);
            break;
        // Event 45 marks the folder busy only if it is expandable; event 42 always marks it.
        case 45:
            if (!((Folder2) item).isExpandable())
                break;
            // falls through
        case 42:
            busy.add((Folder2) item);
            break;
        case 50:
            // Event 50 drops pending sounds and releases the current player, stopping playback.
            queue.clear();
            getMax();
            break;
        }
    }

    private void playForEvent(SortedMessageList event) {
        // Sorted lists, a silent ringer and quiet hours give neither a sound nor a vibration.
        if (event.sortMode != SortedMessageList.SORT_NONE
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || isQuietHours()) return;
        Folder2 folder = event.folder;
        Map overrides = null;
        // items holds (message, sound URI string) pairs, grouped here into a list of URIs per
        // message.
        if (event.items != null) {
            overrides = new HashMap();
            for (Pair pair : (Collection<Pair>) event.items) {
                Message2 msg = (Message2) pair.first;
                String soundUri = (String) pair.second;
                Collection list = (Collection)overrides.get(msg);
                if (list == null)
                    overrides.put(msg, list = new ArrayList());
                list.add(soundUri);
            }
        }
        boolean enablePlay = false;
        for (int i = 0; i < event.size(); ++i) {
            Message2 msg = (Message2) event.get(i);
            Collection o = overrides != null ? (Collection)overrides.get(msg) : null;
            // A message with overrides queues each non-null override URI and does not count toward
            // the folder sound.
            if (o != null) {
                Iterator it = o.iterator();
                while (it.hasNext()) {
                    final String s = (String) it.next();
                    if (s != null)
                        enqueue(Uri.parse(s));
                }
            } else if (!msg.isSeen() && msg.isFlaggedForSync()) {
                enablePlay = true;
                if (overrides == null)
                    break;
            }
        }
        if (!enablePlay) return;
        Uri uri = folder.getNotifyUri();
        if (uri == null)
            return;
        enqueue(uri);
    }

    private boolean isQuietHours() {
        AppConfig config = app.config;
        if (!config.notificationsUseQuiet)
            return false;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // Minutes since midnight, e.g. 22:30 gives 22 * 60 + 30 = 1350.
        int currentTime = hour * 60 + minutes;
        int start = config.notificationsQuietStart;
        int end = config.notificationsQuietEnd;
        // A start after end wraps midnight: start 1320 and end 420 (22:00 to 07:00) make 23:00
        // (1380) and 06:00 (360) quiet but 12:00 (720) not. Equal start and end are never quiet.
        if (start > end)
            return currentTime >= start || currentTime < end;
        return currentTime >= start && currentTime < end;
    }

    private void playDefault(Float volume) {
        Uri sound = app.config.notificationSound;
        if (sound == null) return;
        // The previous player is released first so it does not keep playing alongside the new one.
        getMax();
        startPlayer(sound, volume);
    }

    private void getQueue() {
        Uri uri = null;
        if (!queue.isEmpty()) {
            boolean shouldFlush = getFlags();
            if (shouldFlush)
                queue.clear();
        }
        // While a folder is busy nothing is polled and the player is released; the busy-clearing
        // event restarts playback through playNext.
        if (busy.isEmpty())
            uri = (Uri) queue.poll();
        if (uri != null) {
            // Later sounds use the configured volume; a volume passed to playDefault applies only
            // to its own sound.
            play(uri, app.config.notificationVolume);
        } else {
            getMax();
        }
    }

    private void getMax() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    private void notifyUser(boolean subtle) {
        AppConfig config = app.config;
        if (!config.notificationsVibrate) return;
        // Subtle vibration always fires; the regular one fires at most once per 10 seconds,
        // tracked by lastPlayTime.
        if (subtle)
            app.vibrate(true);
        else {
            long now = System.currentTimeMillis();
            if (now - lastPlayTime < 10 * 1000)
                return;
            lastPlayTime = now;
            app.vibrate(false);
        }
    }

    private boolean getFlags() {
        AppConfig config = app.config;
        return config.notificationsAllowSubtle && app.hasActiveListeners();
    }
}
