/*
 * Runs a Runnable repeatedly on a background thread, driven by a repeating AlarmManager alarm that
 * wakes the device and broadcasts a per-instance action to a receiver registered only for it. Each
 * tick starts the task under a partial wake lock unless the previous run is still going. The
 * constructor registers the receiver and schedules the alarm; stop cancels the alarm, unregisters
 * the receiver and releases the wake lock.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

public class PeriodicTimer {
    private final Context context;
    private final Runnable task;
    private final TickReceiver receiver = new TickReceiver();
    private final PendingIntent pendingIntent;
    private final PowerManager.WakeLock wakeLock;
    private final AlarmManager alarmManager;

    private class TickReceiver extends BroadcastReceiver {
        /**
         * Set in onReceive and cleared on the worker thread, hence volatile; ticks that arrive
         * while it is true are dropped, so runs of the task never overlap.
         */
        volatile boolean running;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (running) return;
            running = true;
            // The 60000 ms timeout lets the lock lapse on its own if the task runs longer; since
            // the lock is not reference counted, the one release in finally clears it.
            wakeLock.acquire(1000 * 60);
            new Thread("Wake Up Timer Tick") {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        running = false;
                        wakeLock.release();
                    }
                }
            }.start();
        }
    }


    /**
     * interval is in milliseconds; must asks for an exact repeating alarm, which intervals of 15
     * minutes up to 2 hours lose below.
     */
    public PeriodicTimer(Context context, Runnable task, int interval, boolean must) {
        this.context = context;
        this.task = task;
        final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pm:Periodic timer");
        wakeLock.setReferenceCounted(false);
        long now = SystemClock.elapsedRealtime();
        // Appending the current elapsed time to the package name gives each timer its own action,
        // so the receiver hears only this instance's alarm.
        String action = context.getPackageName() + "." + now;
        // From API 34 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent intent = new Intent().setAction(action);
        // FLAG_CANCEL_CURRENT replaces any pending intent for the same action, and from API 31 a
        // mutability flag is required.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT |
                (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0));
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger uses the interval as passed, before any rounding below; for example 50
        // minutes gives a first tick after 50 minutes, then roughly every 30.
        long trigger = now + interval;

        // intervals below two hours that reach a standard step are rounded down to it and use an inexact alarm
        if (must && interval < 1000 * 60 * 60 * 2) {
            if (interval >= 1000 * 60 * 60) {
                must = false;
                interval = 1000 * 60 * 60;
            } else if (interval >= 1000 * 60 * 30) {
                must = false;
                interval = 1000 * 60 * 30;
            } else if (interval >= 1000 * 60 * 15) {
                must = false;
                interval = 1000 * 60 * 15;
            }
        }

        if (must) {
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, interval, pendingIntent);
        } else {
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, interval, pendingIntent);
        }
    }

    /**
     * stop works once: a second call throws from unregisterReceiver, since the receiver is no
     * longer registered.
     */
    public void stop() {
        alarmManager.cancel(pendingIntent);
        context.unregisterReceiver(receiver);
        wakeLock.release();
    }
}
