package com.GetMusicFiles.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs submitted work in order.
 */
public class TaskExecutor {
    private final ExecutorService service = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TaskExecutor");
        // A daemon thread does not keep the JVM alive, so work still queued at exit may never run.
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable runnable) {
        service.execute(runnable);
    }
}
