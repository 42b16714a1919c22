/*
 * Concrete executor that turns each media operation into an ffmpeg argument array plus a process
 * name. It then runs that through a lazily built fixed-size thread pool whose size is the core
 * count, at most three.
 */
package app.ffmpeg;

import app.ffmpeg2.FfmpegRunner;
import app.media.ffmpeg.FfmpegArgs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFfmpegExecutor extends FfmpegExecutor {
    private static final int cores = Runtime.getRuntime().availableProcessors();

    public int getMaxThreads() {
        // Guarantees at least one thread: 8 cores give 3, 2 cores give 2.
        if (cores <= 0) {
            return 1;
        }
        return Math.min(cores, 3);
    }

    public void convertToWebm(String videoFile, String audioFile, String outputFile, ProcessCallback callback) {
        runProcess("process_webm", FfmpegArgs.buildWebmMuxArgs(audioFile, videoFile, outputFile), callback);
    }

    public void extractMp3(String videoFile, String outputFile, ProcessCallback callback) {
        runProcess("process_extract_mp3", FfmpegArgs.buildTranscodeArgs(videoFile, outputFile), callback);
    }

    public void convertToMp3(String audioFile, String outputFile, int bitrate, ProcessCallback callback) {
        // bitrate arrives in bits per second and is raised to at least 96 kbps: 128000 gives 128,
        // and 64000 gives 96.
        int kbps = bitrate / 1000;
        if (kbps < 96) {
            kbps = 96;
        }
        runProcess("process_mp3", FfmpegArgs.buildAudioArgs(audioFile, kbps, outputFile), callback);
    }

    public void combineHdVideo(String videoFile, String audioFile, String outputFile, ProcessCallback callback) {
        runProcess("process_combine_hd", FfmpegArgs.buildMp4MuxArgs(audioFile, videoFile, outputFile), callback);
    }

    public void initExecutor() {
        if (executor == null) {
            // Core and maximum sizes are equal and the queue is unbounded, so extra jobs wait in
            // the queue rather than add threads; the core timeout lets idle threads exit after 30
            // ms.
            executor = new ThreadPoolExecutor(getMaxThreads(), getMaxThreads(), 30, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("ffProcess"));
            executor.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * Like convertToMp3, takes bitrate in bits per second; unclamped.
     */
    public void convertM4aToMp3(String audioFile, String outputFile, int bitrate, ProcessCallback callback) {
        runProcess("process_m4a_mp3", FfmpegArgs.buildAudioArgs(audioFile, bitrate / 1000, outputFile), callback);
    }

    /**
     * The task's run is called on the calling thread; the runner starts ffmpeg on the pool.
     */
    private void runProcess(String processName, String[] args, ProcessCallback callback) {
        // Must come first, because ExecuteTask.run hands this.executor to the runner.
        initExecutor();
        new ExecuteTask(this, new FfmpegRunner(), args, callback, processName).run();
    }
}
