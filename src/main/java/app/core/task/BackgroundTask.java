package app.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.util.Logger;

/**
 * A task in the manner of AsyncTask: onPreExecute runs on the caller's thread, doInBackground on a
 * shared background thread (tasks run one after another, in the order they were executed), and
 * onPostExecute on the main thread. The status is FINISHED once onPostExecute has run, or would
 * have run had the task not been cancelled.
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
    public volatile TaskStatus status = TaskStatus.PENDING;
    public volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    /** Subclasses override it; no task publishes progress, so it is never called. */
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        executor.execute(() -> {
            Result result = null;
            try {
                if (!cancelled) {
                    result = doInBackground(params);
                }
            } catch (Throwable ex) {
                Logger.logError(ex);
            }
            final Result taskResult = result;
            handler.post(() -> {
                if (!cancelled) {
                    onPostExecute(taskResult);
                }
                status = TaskStatus.FINISHED;
            });
        });
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /** Skips doInBackground, if it has not begun, and onPostExecute; a running doInBackground is not interrupted. */
    public final void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }
}
