/*
 * Runs a subclass's doInBackground2 on a worker thread and reports back through a static Handler.
 * execute2 or executeSerially calls onPreExecute on the caller's thread, then hands a FutureTask
 * to the shared pool directly or through a one-at-a-time queue. When the body ends, message 1
 * makes the handler call onCancelled or onPostExecute and mark the task FINISHED, while progress
 * travels as message 2 to onProgressUpdate. Each instance can be executed once, moving from
 * PENDING to RUNNING to FINISHED. Because the handler is built during class initialisation,
 * prepare should first run on the thread meant to receive results.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Pair;
import android.view.animation.AnimationUtils;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask {

    /**
     * Built with no Looper argument during class initialisation, so it binds to the thread that
     * first touches this class, and all results and progress are delivered there.
     */
    private static final InternalHandler INTERNAL_HANDLER = new InternalHandler();
    private static final Executor THREAD_POOL_EXECUTOR;

    /**
     * Hands queued tasks to the thread pool one at a time; each wrapper schedules the next in a
     * finally block, so a task that throws still lets the queue advance.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque tasks = new ArrayDeque();
        /**
         * The wrapper currently in the pool, or null when idle; execute only starts the queue
         * while it is null.
         */
        Runnable active;

        private SerialExecutor() {}

        private void runAndScheduleNext(Runnable r) {
            try {
                r.run();
            } finally {
                scheduleNext();
            }
        }

        /**
         * Synchronized because callers of execute and finishing pool threads both touch tasks and
         * active.
         */
        protected synchronized void scheduleNext() {
            active = (Runnable)tasks.poll();
            if (active != null) {
                BackgroundTask.getThreadPoolExecutor().execute(active);
            }
        }

        public synchronized void execute(Runnable r) {
            tasks.offer((Runnable) () -> runAndScheduleNext(r));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static class InternalHandler extends Handler {
        public void handleMessage(Message msg) {
            Pair result;
            // 1: task finished, 2: progress update
            switch (msg.what) {
                case 1:
                    callFinish((BackgroundTask)msg.obj);
                    return;
                case 2:
                    result = (Pair)msg.obj;
                    ((BackgroundTask)result.first).onProgressUpdate(result.second);
                    return;
                default:
                    return;
            }
        }
    }

    private static final Executor SERIAL_EXECUTOR;

    /**
     * Volatile because it is written on the executing thread and again on the handler thread.
     */
    private volatile TaskStatus status;
    /**
     * Set once the body starts, so done() posts a result only for a task cancelled before it ran
     * and message 1 goes out once per task.
     */
    private final AtomicBoolean taskInvoked;
    private final AtomicBoolean cancelled;
    /**
     * 0 means nothing published yet, which the throttle treats as always allowed.
     */
    private long lastPublishTime;
    private String taskName;
    private final FutureTask worker;

    private static void callFinish(BackgroundTask task) {
        task.finish2();
    }

    private static void callPostIfNotInvoked(BackgroundTask task) {
        task.postResultIfNotInvoked();
    }

    static {
        // Keeps 5 core threads; extra threads up to 128 are added only once 10 tasks wait in the
        // queue, end after 1 second idle, and past that limit execute throws.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue(10), (r) -> new Thread(r, "Async task"));
        SERIAL_EXECUTOR = new SerialExecutor();
    }

    private void executeOnExecutor(Executor exec) {
        // Only PENDING passes, so a second execute throws whatever became of the first.
        switch (status) {
            default:
                break;
            case RUNNING:
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        exec.execute(worker);
    }

    private void finish2() {
        // Runs on the handler thread; a cancel wins even if doInBackground2 completed, so
        // onPostExecute is skipped.
        if (isCancelled()) {
            onCancelled();
        } else {
        	onPostExecute();
        }
        status = TaskStatus.FINISHED;
    }

    private void postResult() {
        INTERNAL_HANDLER.obtainMessage(1, this).sendToTarget();
    }

    private void postResultIfNotInvoked() {
        if (!taskInvoked.get()) {
            postResult();
        }
    }

    private Object runInBackground() {
        taskInvoked.set(true);
        // Raises the niceness to 10, lowering this thread's priority on Android.
        Process.setThreadPriority(10);
        if (taskName != null) {
            Thread.currentThread().setName(taskName);
        }
        doInBackground2();
        // Pool threads are reused, so the name is reset to keep a later task from showing this
        // one's name.
        Thread.currentThread().setName("---");
        postResult();
        return null;
    }

    public BackgroundTask() {
        status = TaskStatus.PENDING;
        cancelled = new AtomicBoolean();
        taskInvoked = new AtomicBoolean();
        worker = new FutureTask(() -> runInBackground()) {
            // Runs when the FutureTask completes; an exception thrown by doInBackground2 is
            // rethrown wrapped with its cause, and cancellation posts a result only if the body
            // never started.
            protected void done() {
                try {
                    get();
                    BackgroundTask.callPostIfNotInvoked(BackgroundTask.this);
                    return;
                } catch (InterruptedException ex) {
                    AppUtils.logWarning(ex.getMessage());
                    return;
                } catch (ExecutionException ex) {
                    throw new RuntimeException("An error occured while executing doInBackground()", ex.getCause());
                } catch (CancellationException ex) {
                    BackgroundTask.callPostIfNotInvoked(BackgroundTask.this);
                    return;
                }
            }
        };
    }

    public BackgroundTask(String name) {
        this();
        taskName = name;
    }

    protected abstract void doInBackground2();

    static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static void prepare() {
        INTERNAL_HANDLER.getLooper();
    }

    /**
     * The flag is set before cancelling the future so finish2 and publishProgress see it even
     * while the body keeps running.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return worker.cancel(mayInterruptIfRunning);
    }

    protected void onCancelled() {
    }

    protected void onPreExecute() {
    }

    protected abstract void onPostExecute();

    protected void onProgressUpdate(Object progress) {}

    protected final void publishProgress(Object progress) {
        if (!isCancelled()) {
            INTERNAL_HANDLER.obtainMessage(2, new Pair(this, progress)).sendToTarget();
        }
    }

    // Publishes at most one update per 100 ms.
    protected void publishProgressThrottled(Object progress) {
        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // E.g. last publish at 1000 ms: a call at 1050 is dropped, one at 1100 goes through; the
        // very first call always publishes.
        if (currentTime - lastPublishTime < 100L && lastPublishTime != 0) {
            return;
        }
        lastPublishTime = currentTime;
        publishProgress(progress);
    }

    public final void execute2() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    public final void executeSerially() {
        // Serial tasks from every instance share one queue and run one after another, still on
        // pool threads.
        executeOnExecutor(SERIAL_EXECUTOR);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
