/*
 * Queue row that counts down, removes itself and then calls onComplete. The constructor picks a
 * duration, adds the row to the folder's queue and schedules a main-thread tick at a tenth of the
 * duration, capped at 10 s; each tick updates progress until the duration has passed. With no
 * active listeners the duration is 0, so no tick is scheduled and progress reads -1.
 */
package app.task;

import app.base.BaseApplication;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;

public abstract class TimedTask extends ErrorToast {
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            elapsedSec = (int) (System.currentTimeMillis() - startTime2);
            setProgress(18);
            if (elapsedSec >= durationMs) {
                elapsedSec = -1;
                getQueue().remove(TimedTask.this);
                if (durationSec > 0)
                    onComplete();
            } else
                BaseApplication.mainHandler.postDelayed(tickTask, tickDelay);
        }
    };
    protected final Folder2 item;
    protected final int durationSec;
    private long durationMs;
    private long startTime2;
    private int tickDelay;
    private int elapsedSec;

    protected TimedTask(ProfiMailApp app, Folder2 owner, String text, int durationSec) {
        super(app, owner, text);
        this.item = owner;
        if (!app.hasActiveListeners()) {
            this.durationSec = 0;
        } else if (durationSec == 0) {
            this.durationSec = getConfiguredSec();
        } else {
            // An explicit duration is doubled and becomes 0 when above maxAllowedSec, e.g. 30
            // becomes 60, allowed when the configured value is at least 8.
            int confSec = durationSec * 2;
            this.durationSec = confSec <= maxAllowedSec() ? confSec : 0;
        }
        if (this.durationSec > 0) {
            durationMs = this.durationSec * 1000L;
            startTime2 = System.currentTimeMillis();
            // E.g. 60 s gives 60000 ms and a 6000 ms tick; 200 s would give 20000 ms, capped at
            // 10000.
            tickDelay = Math.min((int) (durationMs / 10), 10000);
            BaseApplication.mainHandler.postDelayed(tickTask, tickDelay);
        } else
            elapsedSec = -1;
        owner.add(this);
    }

    protected abstract void onComplete();

    @Override
    public int getProgress() {
        return elapsedSec == -1 ? -1 : (int)((long) elapsedSec * 1000 / durationMs);
    }

    protected abstract int getConfiguredSec();

    protected int maxAllowedSec() {
        return getConfiguredSec()*8;
    }

    @Override
    protected synchronized void finishTask() {
        super.finishTask();
        // Inbox rows also post event 17, or 16 in setProgress, with the account.
        if (item.isInbox())
            app.postEvent(17, item.getAccount());
    }

    @Override
    protected synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (item.isInbox())
            app.postEvent(16, item.getAccount());
    }
}
