/*
 * Runnable that passes one ffmpeg argument array to an FfmpegRunner, along with its owner's thread
 * pool. It wraps the caller's ProcessCallback so that results come back tagged with this task's
 * process name.
 */
package app.ffmpeg;

import app.ffmpeg2.FfmpegRunner;
import app.media.ffmpeg.FfmpegArgs;

class ExecuteTask extends FfmpegExecutor.ProcessTask {
    final String[] args;
    final ProcessCallback callback;
    final FfmpegRunner ffmpegRunner;
    final String processName;
    final ThreadPoolFfmpegExecutor owner;

    ExecuteTask( ThreadPoolFfmpegExecutor executor, FfmpegRunner ffmpegRunner, String[] args, ProcessCallback callback, String processName) {
        // ProcessTask is a non-static inner class of FfmpegExecutor, so it needs an enclosing
        // instance, and the owning executor supplies it.
        executor.super();
        this.owner = executor;
        this.ffmpegRunner = ffmpegRunner;
        this.args = args;
        this.callback = callback;
        this.processName = processName;
    }

    public void run() {
        FfmpegArgs.passThrough(this.args);
        // owner.executor must already exist here, which runProcess ensures by calling initExecutor
        // first.
        this.ffmpegRunner.execute(this.owner.executor, this.args, new ExecuteTaskCallback(this, this));
    }
}
