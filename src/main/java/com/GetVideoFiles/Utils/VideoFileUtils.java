package com.GetVideoFiles.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the video module's queries one at a time, off the JS thread.
 */
public class VideoFileUtils {
    /**
     * One thread, so queries run one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
