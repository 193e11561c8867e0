/*
 * Wraps service.executor so that submitted tasks are tracked as futures and can be cancelled
 * together, with a paused flag that blocks new submissions between shutdown and init. Every access
 * to the future list holds this object's lock.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

class TaskExecutor implements MainService.TaskRunner {
    final MainService service;
    private List<Future<?>> pendingTasks;
    private boolean paused;

    TaskExecutor(MainService service) {
        this.service = service;
        this.pendingTasks = new ArrayList<Future<?>>();
        this.paused = false;
    }

    private void removeFinishedTasks() {
        List<Future<?>> toRemove = new ArrayList<Future<?>>();
        for (Future<?> future : this.pendingTasks) {
            if (future.isDone() || future.isCancelled()) toRemove.add(future);
        }
        this.pendingTasks.removeAll(toRemove);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Returns null instead of a future when the executor is shut down, the task is null, the
        // runner is paused or the executor rejects the task; finished futures are pruned first so
        // the list does not keep growing.
        Future<?> result = null;
        synchronized (this) {
            removeFinishedTasks();
            if (!service.executor.isShutdown() && task != null && !paused) {
                try {
                    result = service.executor.submit(task);
                    this.pendingTasks.add(result);
                } catch (RejectedExecutionException e) {

                }
            }
        }
        return result;
    }

    @Override
    public void start() {
        // Runs on the executor while holding this lock, so no submit can change the list while it
        // is pruned and stopIfIdle runs.
        submit(new Runnable() {
            public void run() {
                synchronized (TaskExecutor.this) {
                    removeFinishedTasks();
                    service.stopIfIdle();
                }
            }
        });
    }

    @Override
    public void stop() {
        synchronized (this) {
            for (Future<?> task : this.pendingTasks) {
                // Cancels with interruption; cancelled futures stay listed until the next prune,
                // which removes them because they count as done.
                task.cancel(true);
            }
        }
    }

    @Override
    public void init() {
        synchronized (this) {
            paused = false;
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            paused = true;
        }
    }
}
