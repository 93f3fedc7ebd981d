/*
 * Every newQueue call builds a new one-thread scheduled executor whose daemon thread is named
 * environment/actor, for example "sync/db".
 */
package com.yahoo.actorkit;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The environment actors run in: it gives each actor its own serial queue (one thread). */
public class EmbraceBridge {
    private final String name;

    public EmbraceBridge(String name) {
        this.name = name;
    }

    ScheduledExecutorService newQueue(String actorName) {
        ScheduledThreadPoolExecutor queue = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, name + "/" + actorName);
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled delayed tasks leave the queue at once instead of staying until their delay
        // runs out.
        queue.setRemoveOnCancelPolicy(true);
        return queue;
    }
}
