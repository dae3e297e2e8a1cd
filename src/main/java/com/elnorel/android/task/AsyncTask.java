/*
 * Base for the app's background tasks that adds executeTask, a parallel start for tasks that
 * should not wait in the serial queue.
 */
package com.elnorel.android.task;

import java.util.concurrent.Executor;

/**
 * The base of the app's background tasks: the platform's task (work on a background thread, results on the
 * main thread; onCancelled instead of onPostExecute once cancelled). {@link #executeTask} runs the task on the
 * pool, beside other tasks, where {@link #execute} queues it behind the tasks started before it.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    /**
     * Allowed because the method is final; it suppresses the unchecked warning that callers would
     * otherwise get for generic varargs.
     */
    @SafeVarargs
    public final android.os.AsyncTask<Params, Progress, Result> executeTask(Params... params) {
        // THREAD_POOL_EXECUTOR is the platform's shared pool. Like execute, this must be called on
        // the main thread and only once per instance, or an IllegalStateException follows.
        return executeOnExecutor((Executor) THREAD_POOL_EXECUTOR, params);
    }
}
