package com.GetMusicFiles.Utils;

/**
 * Hands a piece of work to a TaskExecutor when run.
 */
public class ExecutorRunnable implements Runnable {
    private final Runnable task;
    private final TaskExecutor executor;

    public ExecutorRunnable(Runnable task, TaskExecutor executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    public void run() {
        // Only queues task on the executor; this returns before task runs.
        executor.execute(task);
    }
}
