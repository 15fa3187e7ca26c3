/*
 * Runs delayed tasks on a single background thread and keeps one pending task per key.
 * pendingTasks maps each key to its latest Future, and a task removes its key when it ends.
 * Scheduling and shutdown share one lock, and after shutdown, schedule calls are ignored.
 */
package com.ixmevo.eyesup.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DelayedTaskScheduler {

    private volatile ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<Object, Future<?>> pendingTasks = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    public static final ConcurrentHashMap getPendingTasks(DelayedTaskScheduler scheduler) {
        return scheduler.pendingTasks;
    }

    public final void shutdown() {
        synchronized(this.lock) {
            // shutdownNow interrupts a running task and drops the queued ones.
            this.executor.shutdownNow();
        }
    }

    public final void schedule(final Object key, final Runnable runnable, long delay, TimeUnit unit) {
        synchronized(this.lock) {
            if (this.executor != null && !this.executor.isShutdown()) {
                // A task scheduled under the same key replaces and cancels the previous one
                Future previous = (Future)this.pendingTasks.put(key, executor.schedule((Runnable)(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                runnable.run();
                            } finally {
                                // The finally block removes the key even when the task throws, so
                                // a failed task is not left listed as pending.
                                getPendingTasks(DelayedTaskScheduler.this).remove(key);
                            }

                        }
                    }), delay, unit));
                if (previous != null) {
                    // cancel(true) also interrupts the earlier task if it has already begun.
                    previous.cancel(true);
                }
            }
        }
    }

}
