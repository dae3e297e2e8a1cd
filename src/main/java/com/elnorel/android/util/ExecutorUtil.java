/*
 * Holds one lazily created thread pool that is shared through getExecutor, together with the
 * thread factory and task queue it uses. With an unbounded LinkedBlockingQueue, ThreadPoolExecutor
 * adds threads past the core size only when the queue rejects a task, so the pool runs at most 3
 * threads.
 */
package com.elnorel.android.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorUtil {
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        // Thread numbering starts at 128, so the first thread is named "AsyncEversnap #128".
        public final AtomicInteger counter = new AtomicInteger(128);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncEversnap #" + counter.getAndIncrement());
        }
    };
    public static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    public static ExecutorService executor;

    public static ExecutorService getExecutor() {
        // The null check runs once outside the lock and again inside it, so two threads racing on
        // first use still build only one ThreadPoolExecutor.
        if(executor == null) {
            synchronized (ExecutorUtil.class) {
                if(executor == null) {
                    executor = new ThreadPoolExecutor(3, 128, 3, TimeUnit.SECONDS,
                            taskQueue, threadFactory);
                    return executor;
                }
            }
        }
        return executor;
    }
}
