/*
 * Tests PeriodicTimer through Robolectric's shadow AlarmManager. Constructing a timer schedules a
 * repeating alarm, and stop removes it. The first test checks the alarm's type, first trigger and
 * interval, fires it and waits for the task to run. The second test builds timers with various
 * intervals and reads back the interval each one scheduled.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The timer behind the app's pending-task list: a repeating wake-up alarm that runs the task on each tick. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeriodicTimerTest {
    /**
     * Milliseconds in one minute.
     */
    private static final int MINUTE = 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void firstTickComesOneIntervalAheadAndRunsTheTaskUntilStopped() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The time is read just before the timer is built, and the trigger is expected to equal it
        // plus the interval exactly, with no time passing in between.
        long now = SystemClock.elapsedRealtime();
        PeriodicTimer timer = new PeriodicTimer(context, ran::countDown, 10 * MINUTE, true);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 10 * MINUTE, alarm.getTriggerAtMs());
        assertEquals(10 * MINUTE, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the fired alarm. The latch with a five-second wait
        // allows for the task finishing on another thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        timer.stop();
        // stop must cancel the alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void requiredIntervalsBelowTwoHoursAreRoundedDownToStandardSteps() {
        // With must set, 50 minutes becomes 30, 90 becomes 60 and 16 becomes 15. 14 stays as it
        // is, being under 15, and 180 stays, being two hours or more. Without must, 50 is kept
        // unchanged.
        assertEquals(30 * MINUTE, scheduledInterval(50 * MINUTE, true));
        assertEquals(60 * MINUTE, scheduledInterval(90 * MINUTE, true));
        assertEquals(15 * MINUTE, scheduledInterval(16 * MINUTE, true));
        assertEquals(14 * MINUTE, scheduledInterval(14 * MINUTE, true));
        assertEquals(180 * MINUTE, scheduledInterval(180 * MINUTE, true));
        assertEquals(50 * MINUTE, scheduledInterval(50 * MINUTE, false));
    }

    /**
     * Each timer is stopped right after its alarm is read, so the next call's peek sees only its
     * own timer's alarm.
     */
    private long scheduledInterval(int interval, boolean must) {
        PeriodicTimer timer = new PeriodicTimer(context, () -> { }, interval, must);
        long scheduled = alarms.peekNextScheduledAlarm().getIntervalMs();
        timer.stop();
        return scheduled;
    }
}
