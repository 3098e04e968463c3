package com.selroria.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide pool that runs the library's background tasks on daemon
 * threads.
 */
public final class ThreadService {

    private static final ThreadService instance = new ThreadService();

    private final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool creates new threads as needed, with no upper bound, and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        // Threads are numbered from 1: selroria-1, selroria-2, and so on.
        Thread thread = new Thread(task, "selroria-" + threadCount.incrementAndGet());
        // Daemon threads do not keep the JVM alive while tasks are pending.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadService() {
    }

    public static ThreadService getInstance() {
        return instance;
    }

    /**
     * Runs the task on a pool thread.
     */
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
