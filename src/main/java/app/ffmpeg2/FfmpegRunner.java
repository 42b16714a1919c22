package app.ffmpeg2;

import java.util.Map;
import java.util.concurrent.Executor;

public class FfmpegRunner implements CommandRunner {

    private long timeout;
    private FfmpegJob task;

    public FfmpegRunner() {
        // The default timeout is the largest possible long value.
        timeout = Long.MAX_VALUE;
    }

    /**
     * Empty commands are rejected before a job is created; each call replaces the stored task,
     * which then runs on the given executor.
     */
    public void execute(Executor executor, Map<String, String> environment, String[] command, FfmpegCallback listener) {
        if (command.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }
        task = new FfmpegJob(command, timeout, listener);
        executor.execute(task::start);
    }

    public void execute(Executor executor, String[] command, FfmpegCallback listener) {
        execute(executor, null, command, listener);
    }

}
