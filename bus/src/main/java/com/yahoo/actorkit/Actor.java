/*
 * Each actor gets a single-thread queue from its environment, and its first task records that
 * thread. runAsync and runAfter post tasks that log their failures, while runSync blocks the
 * caller until the task has run. A DeferredQueue gathers tasks while paused and forwards them to
 * the same queue once resumed.
 */
package com.yahoo.actorkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An actor: its state is only touched by the tasks it runs, one at a time, in order, on its own
 * queue. A deferred queue holds tasks for the actor until it is resumed.
 */
public class Actor {
    private final ScheduledExecutorService queue;
    private volatile Thread queueThread;

    public Actor(String name, EmbraceBridge environment) {
        queue = environment.newQueue(name);
        // Queued first, so every later task sees queueThread set; until it runs, runSync from any
        // thread takes the waiting path.
        queue.execute(() -> queueThread = Thread.currentThread());
    }

    public void runAsync(Runnable task) {
        queue.execute(logged(task));
    }

    public void runAfter(Runnable task, long delayMillis) {
        queue.schedule(logged(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** A task whose failure is logged, as nobody waits for it. */
    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // The failure goes to the log, and the queue goes on with its next task.
                android.util.Log.e("Actor", "task of " + Thread.currentThread().getName() + " failed", e);
            }
        };
    }

    /** Runs the task on the actor's queue and waits for it (at once when already on it). */
    public void runSync(Runnable task) {
        // Running inline on the queue's own thread avoids waiting for a task that would sit behind
        // the current one on a single thread.
        if (Thread.currentThread() == queueThread) {
            task.run();
            return;
        }
        runAndWait(queue::execute, task);
    }

    /** Hands the task to post and waits until it has run. */
    private static void runAndWait(java.util.function.Consumer<Runnable> post, Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        post.accept(() -> {
            try {
                task.run();
            } finally {
                // Counted down in finally, so a failing task still releases the waiting caller.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the caller returns without knowing whether the task ran, and keeps its
            // interrupt flag set.
            Thread.currentThread().interrupt();
        }
    }

    public DeferredQueue createDeferredQueue(String name) {
        return new DeferredQueue();
    }

    /** Tasks for the actor, held (in order) while the queue is paused; it starts paused. */
    public class DeferredQueue {
        private final List<Runnable> held = new ArrayList<>();
        private boolean paused = true;

        public synchronized void runAsync(Runnable task) {
            if (paused) {
                held.add(task);
            } else {
                Actor.this.runAsync(task);
            }
        }

        public void runSync(Runnable task) {
            boolean resumed;
            synchronized (this) {
                resumed = !paused;
            }
            // Runs inline only when resumed and on the queue thread. Otherwise the task waits
            // through runAsync, so while the queue is paused the caller blocks until resume
            // forwards it.
            if (resumed && Thread.currentThread() == queueThread) {
                task.run();
                return;
            }
            runAndWait(this::runAsync, task);
        }

        public synchronized void resume() {
            paused = false;
            // Forwarded under the lock in the order held, so a runAsync racing with resume cannot
            // overtake them.
            for (Runnable task : held) {
                Actor.this.runAsync(task);
            }
            held.clear();
        }
    }
}
