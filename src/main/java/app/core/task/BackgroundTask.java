package app.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.util.Logger;

/**
 * A task in the manner of AsyncTask: onPreExecute runs on the caller's thread, doInBackground on a
 * shared background thread (tasks run one after another, in the order they were executed), and
 * onProgressUpdate, onPostExecute or onCancelled on the main thread. The status is FINISHED once
 * onPostExecute (or onCancelled) has run.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public volatile TaskStatus status = TaskStatus.PENDING;
    /** The thread running doInBackground, while it runs. */
    public Thread worker;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        executor.execute(() -> {
            Result result = null;
            synchronized (this) {
                worker = Thread.currentThread();
            }
            try {
                if (!isCancelled()) {
                    result = doInBackground(params);
                }
            } catch (Throwable ex) {
                Logger.logError(ex);
            } finally {
                synchronized (this) {
                    worker = null;
                    // An interrupt from cancel(true) must not reach the next task.
                    Thread.interrupted();
                }
            }
            final Result taskResult = result;
            handler.post(() -> finish(taskResult));
        });
        return this;
    }

    public final void finish(Result result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
        status = TaskStatus.FINISHED;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /** Returns false when the task had already finished or been cancelled. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (status == TaskStatus.FINISHED || !cancelled.compareAndSet(false, true)) {
            return false;
        }
        if (mayInterruptIfRunning) {
            synchronized (this) {
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            handler.post(() -> onProgressUpdate(values));
        }
    }
}
